/*
 * Integration tests that start an embedded Jetty server on a free port and drive the no-code REST
 * servlet over real HTTP. The one-time setup saves a business app and its app metadata, then saves
 * a blank no-code model that has a required text field and a two-decimal amount field, and every
 * test addresses that model by its generated form id. The call helper sends an optional user
 * header and JSON body, then gathers status, connection and body into a Resp, reading the error
 * stream for statuses of 400 and above. Share rows are inserted straight into a table so that
 * share pages and verify tokens have a record to find. The tests cover licence pages, redirect
 * filtering, image serving, per-record save reporting, permission rows and single-use verify
 * tokens.
 */
package kd.bos.nocode.restapi.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.standin.Settings;
import kd.bos.standin.WebServer;

/**
 * Covers the unchecked casts in addField, which treats the designer's model as nested maps and
 * lists.
 */
@SuppressWarnings("unchecked")
class NoCodeServletTest {
    /**
     * Shared by all tests: the server is started once and stopped in stop(); base ends in
     * "nocode/", so request paths are appended without a leading slash.
     */
    private static Server server;
    private static String base;
    /**
     * Id of the model created in start(); the save, permission and share tests all target it.
     */
    private static String form;

    /**
     * Snapshot of one exchange; the connection is kept so tests can still read headers such as
     * Location after the body has been consumed.
     */
    private static final class Resp {
        int code;
        HttpURLConnection con;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() {
            return JSON.parseObject(text());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server choose a free port, and WebServer.port reads the real port back
        // to build base.
        server = WebServer.start(0);
        base = "http://localhost:" + WebServer.port(server) + "/ierp/nocode/";
        // The request context for the configured user is set up before any of the service-helper
        // calls below.
        RequestContext.create(Settings.userId());
        // The nanoTime suffix makes the form id, and through the "app" suffix the app number,
        // differ on each run.
        form = "websave" + System.nanoTime();
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("number", form + "app");
        SaveServiceHelper.save(new DynamicObject[]{app});
        AppMetadata appMeta = new AppMetadata();
        // The app is saved first so that the id read back from it can link both the app metadata
        // and the model's bizappid.
        appMeta.setId(app.getString("id"));
        AppMetaServiceHelper.save(appMeta);
        Map<String, Object> p = new HashMap<>();
        p.put("id", form);
        p.put("name", "报销");
        p.put("modelType", "NoCodeModel");
        p.put("bizappid", app.getString("id"));
        NoCodeDesignerData designer = new NoCodeDesignerData();
        Map<String, Object> content = designer.createBlankModel(p);
        // MustInput makes title required; saveReportsEachRecord depends on this for its "please
        // fill in" message on record 2.
        addField(content, "NoCodeTextField", "NoCodeTextFieldAp", "f1", "title", "标题", "MustInput", true);
        // A decimal field with Scale 2 and Precision 10; the non-numeric "abc" sent to it in
        // saveReportsEachRecord yields the invalid-value message.
        addField(content, "NoCodeDecimalField", "NoCodeFieldAp", "f2", "amount", "金额", "Scale", 2, "Precision", 10);
        // Setup aborts unless the designer reports success, so no test runs against a half-built
        // model.
        assertEquals(Boolean.TRUE, designer.save(content).get("success"));
    }

    /**
     * Each field is added twice: an entity item of the given type carrying the extra properties,
     * and a form item of apType whose FieldId points back to it by the same id, both parented to
     * the model id. The extras are merged last, so they can override the base keys.
     */
    private static void addField(Map<String, Object> content, String type, String apType, String id, String key, String name, Object... extra) {
        Map<String, Object> field = item("_Type_", type, "Id", id, "Key", key, "Name", name, "ParentId", content.get("id"));
        field.putAll(item(extra));
        ((List<Object>) ((Map<String, Object>) content.get("entitymeta")).get("Items")).add(field);
        ((List<Object>) ((Map<String, Object>) content.get("formmeta")).get("Items")).add(
                item("_Type_", apType, "Id", id, "Key", key, "Name", name, "ParentId", content.get("id"), "FieldId", id));
    }

    /**
     * Builds an ordered map from alternating key/value arguments; keys must be Strings, an odd
     * count throws at kv[i + 1], and a repeated key keeps its last value. For example item("Key",
     * "title", "Name", "x") gives {Key=title, Name=x} in that order.
     */
    private static Map<String, Object> item(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A share record as the host's share management writes it. */
    private static String share() {
        String id = "s" + System.nanoTime();
        // The table is created when absent so that the insert also works on an empty database.
        DB.update(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_nocode_share (fshareid VARCHAR(50), fformid VARCHAR(100))", null);
        // Links the new share id to this test's form; the share page and the verify endpoints look
        // shares up by this id.
        DB.update(DBRoute.base, "insert into t_nocode_share (fshareid, fformid) values (?, ?)", new Object[]{id, form});
        return id;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * path is relative to base. A null user sends no user header. A non-null body is written as
     * JSON, and writing output makes HttpURLConnection send a POST; with no body it sends a GET.
     */
    private static Resp call(String path, String user, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so tests can see the 302 status and its Location header.
        con.setInstanceFollowRedirects(false);
        if (user != null) {
            con.setRequestProperty(WebServer.USER_HEADER, user);
        }
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Resp r = new Resp();
        r.con = con;
        // getResponseCode sends the request and waits for the status line.
        r.code = con.getResponseCode();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // getInputStream throws for statuses of 400 and above, so the error stream is read for
        // those.
        try (InputStream in = r.code < 400 ? con.getInputStream() : con.getErrorStream()) {
            // The error stream can be null when there is no body; a null stream is treated as
            // immediate end, which gives an empty body.
            for (int b = in == null ? -1 : in.read(); b != -1; b = in.read()) {
                buf.write(b);
            }
        }
        r.body = buf.toByteArray();
        return r;
    }

    @Test
    void pagesNeedLicenceOrValidShare() throws Exception {
        // Without a user header the home page is the no-licence page, and its icon and image links
        // are absolute /ierp paths.
        String page = call("home", null, null).text();
        assertTrue(page.contains("没有许可") && page.contains("\"/ierp/public/thirdjs/image/favicon.ico\"")
                && page.contains("\"/ierp/ncp/images/noPermission.png\""), page);
        assertTrue(call("home", "-1", null).text().contains("没有许可"));
        // For user -1 the share-create API is not available and answers with a "No such api"
        // message.
        assertTrue(call("v2/" + form + "/share/create", "-1", "{}").json().getString("message").startsWith("No such api"));
        // A share id that exists opens the page for the header user and injects that user id, the
        // tenant and the language into window globals.
        page = call("share/" + share(), "100002", null).text();
        assertTrue(page.contains("window.__kd_nocode_userid__ = '100002';")
                && page.contains("window.__kd_nocode_tenantid__ = 'nocode';")
                && page.contains("window.__kd_nocode_lang__ = 'zh_CN';"), page);
        // An unknown share id, with no user, also falls back to the no-licence page.
        assertTrue(call("share/unknown", null, null).text().contains("没有许可"));
    }

    @Test
    void shareRedirectOnlyToLocalPath() throws Exception {
        String authority = Settings.domainUrl().split("/")[2];
        String path = "/nocode/ocr_form/attachment/downloadImage/a.png";
        // Two local targets, a bare /ierp path and an absolute URL on the same authority written
        // in upper case, must both redirect with 302 to a Location ending in the image path, so
        // the host comparison ignores case.
        for (String local : new String[]{"/ierp" + path, "HTTPS://" + authority.toUpperCase() + "/ierp" + path}) {
            Resp r = call("v2/ocr_meta/showImage/share/x?redirect=" + local, null, null);
            assertEquals(302, r.code);
            assertTrue(r.con.getHeaderField("Location").endsWith(path));
        }
        // Foreign targets are another host, a protocol-relative URL, an encoded backslash, and a
        // host that only begins with the real authority; none may redirect, and each must answer
        // with status false.
        for (String foreign : new String[]{"https://elsewhere.example", "//elsewhere", "/%5Celsewhere",
                "http://" + authority + ".evil.example"}) {
            Resp r = call("v2/ocr_meta/showImage/share/x?redirect=" + foreign + path, null, null);
            assertNotEquals(302, r.code, foreign);
            assertFalse(r.json().getBooleanValue("status"));
        }
    }

    @Test
    void imagesAreOpenedAndDownloaded() throws Exception {
        Path dir = Paths.get(Settings.fileRoot(), "img");
        Files.createDirectories(dir);
        // The content includes angle brackets, so an unchanged body shows that image responses are
        // not HTML-escaped.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '<', 'b', '>'};
        Files.write(dir.resolve("a.png"), png);
        Files.write(dir.resolve("t.html"), "<b>x</b>".getBytes(StandardCharsets.UTF_8));
        Resp r = call("v2/ocr_meta/showImage/img/a.png", null, null);
        // The content type comes from the .png extension of the stored file.
        assertTrue(r.con.getContentType().startsWith("image/png"));
        assertArrayEquals(png, r.body);
        r = call("v2/ocr_form/attachment/downloadImage/img/a.png", null, null);
        // The download route sends the file as an attachment with its name quoted in the header.
        assertTrue(r.con.getHeaderField("Content-disposition").startsWith("attachment;filename=\"a.png\""));
        assertArrayEquals(png, r.body);
        // An HTML file requested through the image route is returned with its markup escaped.
        assertEquals("&lt;b&gt;x&lt;/b&gt;", call("v2/ocr_meta/showImage/img/t.html", null, null).text());
        assertEquals(404, call("v2/ocr_meta/showImage/img/none.png", null, null).code);
    }

    @Test
    void saveReportsEachRecord() throws Exception {
        // Two valid records give status true, errorCode OK and one result per record.
        JSONObject ok = call("v2/" + form + "/save", null, "{\"data\":[{\"title\":\"a\",\"amount\":1.5},{\"title\":\"b\"}]}").json();
        assertTrue(ok.getBooleanValue("status"));
        assertEquals("OK", ok.getString("errorCode"));
        assertEquals(2, ok.getJSONObject("data").getJSONArray("result").size());
        // The second record lacks the required title; status stays true, while errorCode becomes
        // ERROR and the message names the record by its 1-based position.
        JSONObject bad = call("v2/" + form + "/save", null, "{\"data\":[{\"title\":\"a\"},{\"amount\":2}]}").json();
        assertTrue(bad.getBooleanValue("status"));
        assertEquals("ERROR", bad.getString("errorCode"));
        assertEquals("第2条表单记录：请填写“标题”。", bad.getString("message"));
        // A title unique to this run lets the load below find only the record that this call
        // saved.
        String title = "t" + System.nanoTime();
        // The first record is valid and the second has a non-numeric amount.
        JSONObject half = call("v2/" + form + "/save", null, "{\"data\":[{\"title\":\"" + title + "\"},{\"title\":\"c\",\"amount\":\"abc\"}]}").json();
        assertTrue(half.getBooleanValue("status"));
        assertEquals("ERROR", half.getString("errorCode"));
        assertEquals("第2条表单记录：“amount”的值无效：abc。", half.getString("message"));
        // Exactly one record was stored, and its primary key matches the first result id, so the
        // valid record is saved and reported even though the batch failed.
        DynamicObject[] saved = BusinessDataServiceHelper.load(form, "id", new QFilter[]{new QFilter("title", "=", title)});
        assertEquals(1, saved.length);
        assertEquals(String.valueOf(saved[0].getPkValue()), half.getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id"));
        // An unknown form id is refused with HTTP 400 and a "form does not exist" message.
        Resp none = call("v2/nosuchform/save", null, "{\"data\":[]}");
        assertEquals(400, none.code);
        assertTrue(none.json().getString("message").startsWith("表单不存在"));
    }

    @Test
    void permManageIsRetriedUntilGranted() throws Exception {
        // Without a user header, the first permission row grants both use and manage.
        JSONObject row = call("v2/" + form + "/perm/manage", null, null).json().getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertTrue(row.getBooleanValue("use") && row.getBooleanValue("manage"));
        // After user 100003 is denied view on the form and manage on the platform, that user's
        // first row grants neither.
        NoCodePermissionServiceHelper.denyFuncPerm(100003L, form, "view");
        NoCodePermissionServiceHelper.denyFuncPerm(100003L, NoCodePermHelper.PLAT_FORM, NoCodePermHelper.PLAT_MANAGE);
        row = call("v2/" + form + "/perm/manage", "100003", null).json().getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertFalse(row.getBooleanValue("use") || row.getBooleanValue("manage"));
    }

    @Test
    void verifyTokenWorksOnce() throws Exception {
        String shareId = share();
        // share/verify issues a verify token for the share id.
        String token = call("v2/" + form + "/share/verify?shareId=" + shareId, null, null).json().getJSONObject("data").getString("verifyToken");
        String path = "v2/" + form + "/share/verify_config?shareId=" + shareId + "&verifyToken=" + token;
        // The first verify_config call with the token returns the form id; the second identical
        // call asks the user to verify again, so each token works only once.
        assertEquals(form, call(path, "-1", null).json().getJSONObject("data").getString("formId"));
        assertTrue(call(path, "-1", null).text().contains("请重新验证"));
    }
}
