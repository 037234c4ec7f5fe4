/*
 * Runs the no-code .do actions end to end over HTTP against an embedded web server. Setup creates
 * app actapp and builds a blank NoCodeModel form act_bill through NoCodeDesignerData. It adds a
 * text field remark to both the entity and the form layout, saves the form and stores three
 * records. The tests then call read, export and import, token and workflow routes, sending a user
 * header where they expect a guest's answer. All tests share the static server, base url and ids
 * set in start.
 */
package kd.bos.nocode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.utils.OpenApiAuthUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Settings;
import kd.bos.standin.WebServer;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The .do actions through NoCodeServlet as the web start mounts it, on a form saved by the designer. */
@SuppressWarnings("unchecked")
class NoCodeActionTest {
    private static Server server;
    private static String base;
    private static String appId;
    private static String formId;
    private static String tableName;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port, which WebServer.port reads back for the domain
        // url.
        server = WebServer.start(0);
        System.setProperty("nocode.domain.url", "http://localhost:" + WebServer.port(server) + "/ierp");
        // Relative route paths are resolved against this nocode/ base under the domain url.
        base = Settings.domainUrl() + "/nocode/";
        // The helper and designer calls below run in this request context of the configured user.
        RequestContext.create(Settings.userId());
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("number", "actapp");
        SaveServiceHelper.save(new DynamicObject[]{app});
        // The app's id is read only after the save.
        appId = app.getString("id");
        Map<String, Object> p = new HashMap<>();
        p.put("id", "act_bill");
        p.put("name", "动作单");
        p.put("modelType", "NoCodeModel");
        p.put("bizappid", appId);
        NoCodeDesignerData designer = new NoCodeDesignerData();
        // The returned content carries the form id and the entitymeta and formmeta item lists,
        // which are edited below before saving.
        Map<String, Object> content = designer.createBlankModel(p);
        formId = (String) content.get("id");
        List<Map<String, Object>> entities = (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        // The table name of the first entity item; getTableInfo.do must report it later.
        tableName = (String) entities.get(0).get("TableName");
        // Id t1 links the field to its layout item through FieldId; both have the form id as
        // parent.
        Map<String, Object> field = item("_Type_", "NoCodeTextField", "Id", "t1", "Key", "remark", "Name", "备注", "ParentId", formId);
        entities.add(field);
        ((List<Object>) ((Map<String, Object>) content.get("formmeta")).get("Items")).add(item("_Type_", "NoCodeTextFieldAp",
                "Id", "t1", "Key", "remark", "Name", "备注", "ParentId", formId, "FieldId", "t1"));
        // The designer must report success before act_bill records are stored.
        assertEquals(Boolean.TRUE, designer.save(content).get("success"));
        // Three records, so a page size of 2 leaves one row on page 2, and only one remark equals
        // 二.
        for (String remark : new String[]{"一", "二", "三"}) {
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("act_bill");
            rec.set("remark", remark);
            SaveServiceHelper.save(new DynamicObject[]{rec});
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // The property is cleared so the domain url does not carry over to later code in the same
        // JVM.
        System.clearProperty("nocode.domain.url");
    }

    /**
     * Builds a map from alternating keys and values, keeping their order; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> item(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String get(String path, String user) throws IOException {
        // Absolute links from export pages are used as is; any other path is relative to base.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
        // A non-null user is sent in the server's user header; the tests pass -1 where they expect
        // the unauthorised answer.
        if (user != null) {
            c.setRequestProperty(WebServer.USER_HEADER, user);
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws IOException {
        return new String(bytes(c), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(HttpURLConnection c) throws IOException {
        // Statuses of 400 and up are read from the error stream, so the messages of failed calls
        // can be asserted.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    void everyReadRouteAnswersForTheSavedForm() throws IOException {
        // Two JSON filter conditions, remark not 一 and remark equal to 二, URL-encoded for the
        // query string.
        String filters = URLEncoder.encode("[{\"fieldName\":\"remark\",\"compareType\":\"!=\",\"value\":\"一\"},"
                + "{\"fieldName\":\"remark\",\"compareType\":\"=\",\"value\":\"二\"}]", "UTF-8");
        // Each pair is a route and a substring that its answer must contain.
        String[][] routes = {{"help.do", "getEntityType.do"}, {"getFormMetadata.do?formId=act_bill", "\"remark\""},
                {"getEntityMetadata.do?entityId=act_bill", "\"remark\""}, {"getEntityType.do?entityId=act_bill", "\"remark\""},
                {"getEntityType.do?entityId=act_bill&cache=true", "\"remark\""}, {"getTableInfo.do?formId=act_bill", "\"" + tableName + "\""},
                {"getControl.do?formId=act_bill", "\"remark\""}, {"getMetadata.do?fid=act_bill", "\"remark\""},
                {"getEntityOperate.do?entityId=act_bill", "\"save\""}, {"getEntityOperate.do?entityId=act_bill&operKey=save", "\"save\""},
                {"getQingMeta.do?formId=act_bill", "备注"},
                {"getQingQFilter.do?formId=act_bill&filterStr=" + filters, "[\"and\",{\"cP\":\"=\",\"nests\":[],\"property\":\"remark\",\"value\":\"二\"}]"},
                {"getDomainModel.do?modelType=NoCodeModel&targetFormId=act_bill", "NoCodeTextField"},
                {"getWfDomainModel.do", "act_bill"}, {"getJarInfo.do?jarname=fastjson", "fastjson-1.2.83.jar"},
                {"fixupData.do?tag=actapp", "act_bill"}};
        for (String[] r : routes) {
            String answer = get(r[0], null);
            // When the substring is missing, the message shows the route and the full answer.
            assertTrue(answer.contains(r[1]), r[0] + " -> " + answer);
        }
        // Three records with a page size of 2 leave one row on page 2.
        Map<String, Object> page = JSON.parseObject(get("getQingData.do?formId=act_bill&pageNo=2&pageSize=2", null));
        assertEquals(1, ((List<Object>) page.get("rows")).size());
        page = JSON.parseObject(get("getQingData.do?formId=act_bill&pageNo=1&pageSize=10&filters=" + filters, null));
        // Both filters together leave only the 二 record; dataindex gives the position of remark
        // inside each row array.
        List<Object> row = (List<Object>) ((List<Object>) page.get("rows")).get(0);
        assertEquals("二", row.get(((Map<String, Integer>) page.get("dataindex")).get("remark")));
    }

    @Test
    void guestGetsUnauthorisedAndMissingInputGetsItsMessage() throws IOException {
        // The -1 user gets the unauthorised JSON error instead of metadata.
        assertEquals("{\"error\":\"未经授权的访问\"}", get("getFormMetadata.do?formId=act_bill", "-1"));
        // Missing parameters give plain-text messages; importMetaByApp.do without an upload
        // answers with the content type it expects.
        assertEquals("formId is null", get("getFormMetadata.do", null));
        assertEquals("formId is null", get("getTableInfo.do", null));
        assertEquals("appId is null", get("exportMetaByApp.do", null));
        assertEquals("文件上传：multipart/form-data", get("importMetaByApp.do", null));
    }

    private static String link(String page) {
        // Takes the first href value: 6 is the length of href=" so at points just past the quote.
        // For example, <a href="/f"> gives /f.
        int at = page.indexOf("href=\"") + 6;
        return page.substring(at, page.indexOf('"', at));
    }

    @Test
    void exportDeleteAndImportAnApp() throws IOException {
        // The JSON export page links to a file that must contain the form id.
        assertTrue(get(link(get("exportJsonMetaByApp.do?appId=actapp", null)), null).contains("\"act_bill\""));
        // The binary export is kept as bytes for the later upload.
        byte[] file = bytes((HttpURLConnection) new URL(link(get("exportMetaByApp.do?appId=actapp", null))).openConnection());
        // After deleteApp.do, the form's metadata call fails and getQingMeta.do answers null.
        assertTrue(JSON.parseObject(get("deleteApp.do?tag=actapp", null)).getBooleanValue("success"));
        assertTrue(get("getFormMetadata.do?formId=act_bill", null).contains("\"success\":false"));
        assertEquals("null", get("getQingMeta.do?formId=act_bill", null));
        HttpURLConnection up = (HttpURLConnection) new URL(base + "importMetaByApp.do").openConnection();
        up.setDoOutput(true);
        // The multipart body is written by hand with boundary XyZ and one part named file that
        // holds the exported bytes.
        up.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = up.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"app\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(file);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The import answer names the form, and the form's metadata shows the remark field again.
        assertTrue(read(up).contains("act_bill"));
        assertTrue(get("getFormMetadata.do?formId=act_bill", null).contains("\"remark\""));
    }

    @Test
    void accessTokenFromASignedRequest() throws Exception {
        // The sign is three URL-safe Base64 parts without padding: a header, claims with phone,
        // accountId and tenantId, and an HMAC-SHA256 over header.claims.
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"phone\":\"13800000000\",\"accountId\":\"nocode\",\"tenantId\":\"nocode\"}".getBytes(StandardCharsets.UTF_8));
        String head = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the secret stored by getOrCreateSC, which creates it on first use.
        mac.init(new SecretKeySpec(OpenApiAuthUtil.getOrCreateSC().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String sign = head + "." + body + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                mac.doFinal((head + "." + body).getBytes(StandardCharsets.UTF_8)));
        // Sent with the -1 user, the token route still answers; errorCode 0 and data.user equal to
        // the phone mark success.
        Map<String, Object> ok = JSON.parseObject(get("getAccessToken.do?sign=" + sign, "-1"));
        assertEquals("0", ok.get("errorCode"), String.valueOf(ok));
        assertEquals("13800000000", ((Map<String, Object>) ok.get("data")).get("user"));
        // An extra x alters the signature part, so the request is reported as failing to parse.
        Map<String, Object> bad = JSON.parseObject(get("getAccessToken.do?sign=" + sign + "x", "-1"));
        assertEquals("请求参数解析失败，请检查。", bad.get("message"));
    }

    @Test
    void clearInvalidWfInfoClearsALockWithoutProcess() throws IOException {
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("act_bill");
        // Gives the new record a lock status of 1 without any workflow process.
        rec.set("nc_wflockstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{rec});
        // A -1 caller is refused, and the stored lock stays 1.
        assertEquals("{\"error\":\"未经授权的访问\"}", get("clearInvalidWfInfo.do?entityNumber=act_bill&pkId=" + rec.getPkValue(), "-1"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(rec.getPkValue(), "act_bill").getString("nc_wflockstatus"));
        // The normal caller gets an answer naming the pk, and the lock status is emptied.
        String answer = get("clearInvalidWfInfo.do?entityNumber=act_bill&pkId=" + rec.getPkValue(), null);
        assertTrue(answer.contains(String.valueOf(rec.getPkValue())), answer);
        assertEquals("", BusinessDataServiceHelper.loadSingle(rec.getPkValue(), "act_bill").getString("nc_wflockstatus"));
    }
}
