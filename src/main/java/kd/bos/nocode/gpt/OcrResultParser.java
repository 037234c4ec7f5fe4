/*
 * Converts an image file into labelled plain text that describes a bill's layout. The image is
 * read as base64 and sent to the OCR service with a fixed business object and template number, and
 * the JSON reply is mapped onto OcrResult. The loop walks the pageData blocks of the first data
 * item. Top-row cells of the first lined table give the entry columns, plain text in the first
 * block gives the title and header lines, and plain text in later blocks gives header1. The
 * sections are then joined into one string under "bill_info".
 */
package kd.bos.nocode.gpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

public class OcrResultParser {

    private static final String BUSINESS_OBJECT = "gai_operation";

    /**
     * Only "file_path" is read from fileInfo. If data is not a non-empty list of maps, the casts
     * or get(0) throw, and the caller catches that.
     */
    public static Map<String, String> parseOcrResult(Map<String, String> fileInfo) {
        // A text line ending in this character is treated as the bill title. When no line ends
        // with it, the placeholder name below is used instead.
        String billKeyWords = "单";
        String unTitleBill = "未命名表单";
        Map<String, String> ocrResult = new HashMap<>(1);

        String filePath = fileInfo.get("file_path");
        String templateNumber = "OPM-GeneralTablePreset";
        String imageData = ImageUtil.getImageBase64(filePath);
        String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
            "distinguishOcrImage", new Object[]{BUSINESS_OBJECT, templateNumber, imageData});

        OcrResult result = (OcrResult) SerializationUtils.fromJsonString(resultStr, OcrResult.class);
        int errCode = result.getErrorCode();
        if (0 != errCode) {
            throw new KDBizException(result.getDescription());
        }

        Map<?, ?> datas = (Map)((List<?>)result.getData()).get(0);
        List<Map<?, ?>> pageDatas = ((List<Map<?, ?>>)datas.get("pageData"));

        // Each section starts with its label. entry and header1 keep the bare label when nothing
        // is found, while header is replaced by an empty builder.
        StringBuilder title = new StringBuilder("单据名称:");
        StringBuilder header = new StringBuilder("表头信息:");
        StringBuilder entry = new StringBuilder("表体信息:");
        StringBuilder header1 = new StringBuilder("表头信息1:");
        StringBuilder titleAndHeader = new StringBuilder();
        StringBuilder header1Text = new StringBuilder();

        boolean existEntry = false;
        for (int i = 0; i < pageDatas.size(); i++) {
            Map<?, ?> pageData = pageDatas.get(i);
            String objectType = (String)pageData.get("objectType");
            // Once a table has contributed text, existEntry stays true and later tables are
            // skipped. startRows below 2 takes rows 0 and 1; cells with a null row or blank text
            // are ignored.
            if (!existEntry && "table with line".equals(objectType)) {
                ArrayList<LinkedHashMap<?, ?>> cells = (ArrayList<LinkedHashMap<?, ?>>)pageData.get("cells");
                for (LinkedHashMap<?, ?> cell : cells) {
                    String text = (String)cell.get("combinedText");
                    Integer row = (Integer)cell.get("startRows");
                    if (row != null && row < 2 && StringUtils.isNotBlank(text)) {
                        entry.append(text).append(',');
                        existEntry = true;
                    }
                }
                if (existEntry) {
                    // Drops the trailing comma, so "A,B," becomes "A,B". It runs only when at
                    // least one cell was appended.
                    entry.deleteCharAt(entry.length() - 1);
                }
            }

            if ("plain text".equals(objectType)) {
                String text = (String)pageData.get("combinedText");
                if (StringUtils.isNotBlank(text)) {
                    // Only plain text in the very first block feeds the title and header. Plain
                    // text in any later block is appended to header1 with no separator between
                    // blocks.
                    if (i == 0) {
                        titleAndHeader.append(text);
                    } else {
                        header1Text.append(text);
                    }
                }
            }
        }

        if (titleAndHeader.length() > 0) {
            String[] lines = titleAndHeader.toString().split("\\n");
            int index = -1;
            for (int i = 0; i < lines.length; i++) {
                // The first matching line wins. For example, lines ["X单", "a", "b"] give the title
                // "X单" and the header "a,b".
                if (lines[i].endsWith(billKeyWords)) {
                    title.append(lines[i]);
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                title.append(unTitleBill);
            }

            for (int i = 0; i < lines.length; i++) {
                if (i != index) {
                    header.append(lines[i]).append(',');
                }
            }

            // A trailing comma exists only when some line went into header: either more than one
            // line, or a single line that was not the title. For ["X单"], the only line became the
            // title, so header is emptied, label included.
            if (lines.length > 1 || (index == -1 && lines.length > 0)) {
                header.deleteCharAt(header.length() - 1);
            } else {
                header = new StringBuilder();
            }
        } else {
            title.append(unTitleBill);
            header = new StringBuilder();
        }

        if (header1Text.length() > 0) {
            // String.split drops trailing empty strings, so text made only of newlines yields zero
            // lines. In that case header1 is emptied instead of having a character deleted from
            // it.
            String[] lines = header1Text.toString().split("\\n");
            for (int i = 0; i < lines.length; i++) {
                header1.append(lines[i]).append(',');
            }

            if (lines.length > 0) {
                header1.deleteCharAt(header1.length() - 1);
            } else {
                header1 = new StringBuilder();
            }
        }

        // An emptied header still leaves a blank line between the title and the entry sections.
        // status is always "true" here, because every failure is thrown earlier.
        ocrResult.put("bill_info", title.append('\n').append(header).append('\n').append(entry).append('\n').append(header1).toString());
        ocrResult.put("status", "true");

        return ocrResult;
    }

    /**
     * Holds the OCR reply. A non-zero errorCode carries a description that becomes the exception
     * message. data stays an untyped Object and is cast to a list of maps by the caller.
     */
    static class OcrResult {
        private String requestId;
        private int errorCode;
        private String description;
        private Object data;

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

}
