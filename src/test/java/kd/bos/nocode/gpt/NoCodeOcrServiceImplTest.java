/*
 * Drives NoCodeOcrServiceImpl.createOcrBill from end to end, starting from either a preset type or
 * an image whose OCR text and table chunks are written under the file root. A successful call
 * stores a form, its rules, a unit relation record, an app menu entry and a websocket message.
 * savedFields and records read the stored results back. created counts relation records plus
 * messages, so a failing call can be shown to leave nothing behind. Tests that swap
 * GaiPromptService or delete the prompt record restore it in finally.
 */
package kd.bos.nocode.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.websocket.WebSocketServiceHelper;
import kd.bos.standin.Services;
import kd.bos.standin.Settings;
import kd.bos.standin.orm.RecordStore;
import kd.bos.standin.service.GaiPromptService;
import kd.bos.standin.service.OcrService;

public class NoCodeOcrServiceImplTest {

    private final NoCodeOcrServiceImpl service = new NoCodeOcrServiceImpl();

    @BeforeEach
    void context() {
        RequestContext.create(Settings.userId());
    }

    private static DynamicObject[] records(String entity, String field, Object value) {
        // Loads only the id of the records whose field equals the value; the tests use just the
        // count.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    /** caption -> field type of the saved form's entity items */
    @SuppressWarnings("unchecked")
    private static Map<String, String> savedFields(String formId) {
        Map<String, Object> entityMeta = (Map<String, Object>) MetadataDao.loadDesignerMetadata(formId).get("entitymeta");
        Map<String, String> out = new HashMap<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) entityMeta.get("Items")) {
            Object name = item.get("Name");
            // Name may be a locale map, in which case its zh_CN value is the caption. putIfAbsent
            // keeps the first item when two share a caption.
            out.putIfAbsent(name instanceof Map ? String.valueOf(((Map<?, ?>) name).get("zh_CN")) : String.valueOf(name),
                    String.valueOf(item.get("_Type_")));
        }
        return out;
    }

    private static String image(String path, String[]... chunks) throws Exception {
        // Writes the chunks into an image file under the file root and returns the relative path,
        // which is what createOcrBill takes.
        OcrService.writeImage(new File(Settings.fileRoot(), path), chunks);
        return path;
    }

    private int created() {
        // Unit relation records plus websocket messages for the user serve as a before-and-after
        // count.
        return BusinessDataServiceHelper.load("bos_devportal_unitrelform", "id", new QFilter[0]).length
                + WebSocketServiceHelper.getMessages(Settings.userId()).size();
    }

    @ParameterizedTest
    @CsvSource({"0,差旅报销单,5,出差天数", "1,费用报销单,2,原借款", "2,采购申请单,4,价税总计"})
    void presetFormIsCreated(String type, String caption, int rules, String header1Field) {
        // A null path makes the call build the preset form for the given type.
        Map<String, Object> info = service.createOcrBill(null, type);
        String id = (String) info.get("id");
        assertTrue(id.startsWith("ocr_"));
        assertEquals(caption, info.get("name"));
        assertEquals(rules, records("bos_nocode_rule", "formid", id).length);
        Map<String, String> fields = savedFields(id);
        assertTrue(fields.containsKey(header1Field));
        assertEquals("NoCodeRefBillTable", fields.get("2".equals(type) ? "采购详情" : "报销详情"));
        assertEquals(1, records("bos_devportal_unitrelform", "form", id).length);
        List<AppMenuElement> menus = AppMetaServiceHelper.loadAppMetadataById(String.valueOf(info.get("bizappid")), false).getAppMenus();
        // The app given by bizappid must hold a menu entry for the new form under its caption, and
        // the newest message must name the form id.
        assertTrue(menus.stream().anyMatch(m -> id.equals(m.getFormId()) && caption.equals(m.getName())));
        List<String> msgs = WebSocketServiceHelper.getMessages(Settings.userId());
        assertTrue(msgs.get(msgs.size() - 1).contains(id));
    }

    @Test
    void formulaRulesUseOnlyTheirOwnFormsFields() {
        FormFormulaFactory factory = new FormFormulaFactory();
        // The first call builds rules from the full field list under f1. The second call, for f2,
        // gets the list without 原借款.
        factory.genFormulaRule("费用报销单", GptResultParser.parseFields(Collections.singletonMap("input", GptResultParserTest.FYBXD)), "f1");
        List<Map<String, String>> fields = GptResultParser.parseFields(Collections.singletonMap("input", GptResultParserTest.FYBXD));
        fields.removeIf(f -> "原借款".equals(f.get("name")));
        List<DynamicObject> rules = factory.genFormulaRule("费用报销单", fields, "f2");
        // The second rule's dependency for the removed field is null, so fields seen in the f1
        // call are not used for f2.
        assertTrue(rules.get(1).getString("depfldkeys").startsWith("null,"), rules.get(1).getString("depfldkeys"));
    }

    @Test
    void scannedBillBecomesForm() throws Exception {
        // Two text chunks surround one table chunk, whose rows are split by pipes. The header row
        // becomes the column captions.
        String path = image("bills/scan.png",
                new String[]{OcrService.TEXT_KEY, "办公用品领用单\n领用部门:市场部\n领用日期:2024-10-01"},
                new String[]{OcrService.TABLE_KEY, "物品|数量|备注\n签字笔|10|蓝色"},
                new String[]{OcrService.TEXT_KEY, "合计:10\n领用人:张三"});
        Map<String, Object> info = service.createOcrBill(path, null);
        assertEquals("办公用品领用单", info.get("name"));
        Map<String, String> fields = savedFields((String) info.get("id"));
        // Field types follow the values: a date value gives a date field, numbers give decimal
        // fields, and 备注 becomes a text area.
        assertEquals("NoCodeTextField", fields.get("领用部门"));
        assertEquals("NoCodeDateField", fields.get("领用日期"));
        assertEquals("NoCodeDecimalField", fields.get("数量"));
        assertEquals("NoCodeTextAreaField", fields.get("备注"));
        assertEquals("NoCodeDecimalField", fields.get("合计"));
        assertTrue(fields.containsKey("物品") && fields.containsKey("领用人") && fields.containsKey("报销详情"));
    }

    @Test
    void failuresReturnErrorMapAndCreateNothing() throws Exception {
        int before = created();
        // A blank path fails, and so does an image with no text chunks.
        assertEquals(false, service.createOcrBill(" ", null).get("success"));
        // no text chunks: the OCR service answers a nonzero error code
        assertEquals(false, service.createOcrBill(image("bills/blank.png"), null).get("success"));

        String path = image("bills/p.png", new String[]{OcrService.TEXT_KEY, "报价单\n客户:甲"});
        // Removes the prompt record so the model call cannot run, then saves it back in finally so
        // later tests still find it.
        DynamicObject prompt = BusinessDataReader.loadFromCache("gai_prompt",
                new QFilter[]{new QFilter("number", "=", "prompt-25021366098F7F")}).values().iterator().next();
        RecordStore.delete("gai_prompt", prompt.getPkValue());
        try {
            assertEquals(false, service.createOcrBill(path, null).get("success"));
        } finally {
            RecordStore.save(prompt);
        }
        // None of the three failures stored a relation record or sent a message.
        assertEquals(before, created());
    }

    public static class FixedReply {
        private final String reply;

        FixedReply(String reply) {
            this.reply = reply;
        }

        /**
         * Ignores its arguments and always answers with the fixed reply under data.llmValue, the
         * shape createOcrBill reads.
         */
        public Map<String, Object> syncCall(Object promptId, String input, Map<String, Object> vars) {
            Map<String, Object> data = new HashMap<>();
            data.put("llmValue", reply);
            Map<String, Object> ret = new HashMap<>();
            ret.put("data", data);
            return ret;
        }
    }

    @Test
    void replyFenceIsStripped() throws Exception {
        String path = image("bills/f.png", new String[]{OcrService.TEXT_KEY, "x单\ny"});
        List<Object> names = new ArrayList<>();
        try {
            // every ``` goes once the reply holds ```json; without it the reply is kept as it is
            for (String reply : new String[]{"```json\n{\"title\":\"a```b单\"}\n```", "```\n{\"title\":\"a```b单\"}\n```"}) {
                Services.register("GaiPromptService", new FixedReply(reply));
                names.add(service.createOcrBill(path, null).get("name"));
            }
        } finally {
            Services.register("GaiPromptService", new GaiPromptService());
        }
        // With the json fence, every ``` is removed and the title becomes ab单; with a plain fence,
        // the inner ``` stays in the title.
        assertEquals("[ab单, a```b单]", names.toString());
    }
}
