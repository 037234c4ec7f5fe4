/*
 * Filters response text and bytes by content type before they are written. Binary types pass
 * unchanged. HTML, XML, unknown and missing types get HTML4 entity escaping. JSON is parsed and
 * re-serialized with Jackson, and falls back to JSON string escaping when it cannot be parsed.
 * text/plain passes unchanged. getSafeStreamData decodes non-binary bytes as UTF-8 and applies the
 * same text rules.
 */
package kd.bos.nocode.restapi.servlet.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

import org.apache.commons.text.StringEscapeUtils;

public class XSSSafeUtil {

    /**
     * One default-configured mapper is shared by every call and is not reconfigured here.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();


    /**
     * The binary check runs before the null-type check, and both use the lower-cased base type, so
     * "Text/HTML; charset=UTF-8" takes the text/html case. With a null type, "<b>" becomes
     * "&lt;b&gt;".
     */
    public static String getSafeTextData(String data, String contentType){
        if ( data == null) {
            return "";
        }

        String baseContentType = baseContentType(contentType);
        if (baseContentType != null && isBinaryContentType(baseContentType)) {

            return data;
        }

        if (baseContentType == null) {
            return StringEscapeUtils.escapeHtml4(data);
        }

        switch (baseContentType) {
            case "text/html":
            case "application/xml":
            case "text/xml":
                return StringEscapeUtils.escapeHtml4(data);
            case "application/json":
                try {
                    // The round trip rewrites valid JSON in Jackson's compact form, so "{ \"a\" :
                    // 1 }" becomes "{\"a\":1}". Text that fails to parse, such as "{a:1}", gets
                    // backslash escapes for quotes, backslashes and control characters instead.
                    Object jsonObj = OBJECT_MAPPER.readValue(data, Object.class);
                    return OBJECT_MAPPER.writeValueAsString(jsonObj);
                } catch (Exception e) {
                    return StringEscapeUtils.escapeJson(data);
                }
            case "text/plain":
                return data;
            default:
                return StringEscapeUtils.escapeHtml4(data);
        }
    }


    public static byte[] getSafeStreamData(byte[] data, String contentType){
        // The header value is checked without its parameters and case, as getSafeTextData does:
        // "IMAGE/PNG;charset=UTF-8" counts as binary.
        if (isBinaryContentType(baseContentType(contentType))) {
            return data;
        }

        // Bytes are decoded as UTF-8 whatever charset the header declares, and malformed sequences
        // become replacement characters, so the output length can differ from the input.
        String textData = new String(data, StandardCharsets.UTF_8);
        String safeText = getSafeTextData(textData, contentType);
        return safeText.getBytes(StandardCharsets.UTF_8);
    }


    /**
     * Parameters are dropped and case is folded. For example, "Application/JSON; charset=UTF-8"
     * becomes "application/json". A missing content type stays null.
     */
    private static String baseContentType(String contentType) {
        return contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
    }

    /**
     * A null type is not binary, so callers treat a missing type as text. The keyword list applies
     * only to application/ subtypes, so "text/zip" stays text, while any image/, audio/ or video/
     * subtype is binary.
     */
    private static boolean isBinaryContentType(String baseContentType) {
        if (baseContentType == null) {
            return false;
        }

        // Substring matching means names such as "application/vnd.ms-excel", "application/msword"
        // and the office formats (xlsx, docx, pptx) count as binary and pass through unescaped.
        return (baseContentType.startsWith("application/") &&
                (baseContentType.contains("pdf") ||
                        baseContentType.contains("officedocument") ||
                        baseContentType.contains("powerpoint") ||
                        baseContentType.contains("octet-stream") ||
                        baseContentType.contains("zip") ||
                        baseContentType.contains("excel") ||
                        baseContentType.contains("word"))) ||
                baseContentType.startsWith("image/") ||
                baseContentType.startsWith("audio/") ||
                baseContentType.startsWith("video/");
    }
}
