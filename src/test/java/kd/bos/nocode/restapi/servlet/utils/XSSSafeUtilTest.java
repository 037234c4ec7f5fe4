/*
 * Tests that XSSSafeUtil returns binary content types unchanged, HTML-escapes markup-bearing text
 * types, and re-serializes JSON, and that ApiStreamUtil refuses oversized uploads.
 */
package kd.bos.nocode.restapi.servlet.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.apache.commons.fileupload.FileItem;
import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;

class XSSSafeUtilTest {

    private static final String TAG = "<b>x</b>";
    private static final String ESCAPED = "&lt;b&gt;x&lt;/b&gt;";

    @Test
    void binaryTypesPassUnchanged() {
        for (String type : new String[]{"application/pdf", "image/png", "application/vnd.ms-excel", "video/mp4",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation"}) {
            // Document, image, video and office types return the text exactly as given.
            assertEquals(TAG, XSSSafeUtil.getSafeTextData(TAG, type), type);
        }
        byte[] data = TAG.getBytes(StandardCharsets.UTF_8);
        // assertSame shows the very same array comes back for a binary type, even when a charset
        // parameter is present.
        assertSame(data, XSSSafeUtil.getSafeStreamData(data, "application/octet-stream;charset=UTF-8"));
    }

    @Test
    void textTypesAreEscapedByKind() {
        // Null text gives an empty string rather than null.
        assertEquals("", XSSSafeUtil.getSafeTextData(null, "text/html"));
        // A null content type is treated like HTML and escaped.
        assertEquals(ESCAPED, XSSSafeUtil.getSafeTextData(TAG, null));
        // Type matching ignores case and any parameters after ";".
        assertEquals(ESCAPED, XSSSafeUtil.getSafeTextData(TAG, "Text/HTML; charset=UTF-8"));
        // CSV is escaped like HTML.
        assertEquals(ESCAPED, XSSSafeUtil.getSafeTextData(TAG, "text/csv"));
        // Plain text is left alone.
        assertEquals(TAG, XSSSafeUtil.getSafeTextData(TAG, "text/plain"));
        // JSON is parsed and written back compactly: whitespace goes, and angle brackets inside
        // strings stay.
        assertEquals("{\"a\":\"<b>\"}", XSSSafeUtil.getSafeTextData("{ \"a\" : \"<b>\" }", "application/json"));
        // A JSON string that is not an object only has its quote backslash-escaped.
        assertEquals("x\\\"y", XSSSafeUtil.getSafeTextData("x\"y", "application/json"));
        assertArrayEquals(ESCAPED.getBytes(StandardCharsets.UTF_8),
                XSSSafeUtil.getSafeStreamData(TAG.getBytes(StandardCharsets.UTF_8), "text/html"));
    }

    @Test
    void uploadOver100MbIsRefused() {
        // The proxy FileItem reports 104857601 bytes, one more than 100 × 1024 × 1024, and returns
        // null from every other method, so the refusal has to come from the size alone.
        FileItem item = (FileItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{FileItem.class},
                (p, m, a) -> "getSize".equals(m.getName()) ? 104857601L : null);
        RestApiException e = assertThrows(RestApiException.class, () -> ApiStreamUtil.getBytesByFileItem(item));
        // The refusal is raised as a RestApiException carrying the bad-request code.
        assertEquals(RestApiErrorCode.HTTP_BAD_REQUEST, e.getErrorCode());
    }
}
