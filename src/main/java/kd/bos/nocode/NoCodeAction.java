/*
 * Routes HTTP requests whose URI contains ".do" to one handler per endpoint. Each handler reads
 * request parameters, calls a backend service through the dispatch helpers, and writes the
 * returned text, JSON or HTML back. doAction picks the handler by substring match in a fixed
 * order, maps IOException to status 500 and NumberFormatException to status 400. Most handlers
 * first call is_anonymous, which yields a JSON error when the request context's user id is "-1",
 * and they stop after writing that error. getAppId falls back to "bos" when no appId parameter is
 * sent, while getAccessToken reads claims from a signed parameter and forwards a login call to the
 * domain's /api/login.do.
 */
package kd.bos.nocode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.action.AllowGuest;
import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JWTUtils;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;
import kd.bos.nocode.utils.NcHttpClientUtils;
import kd.bos.nocode.utils.OpenApiAuthUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.web.actions.MetadataAction;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * NoCode业务的Action操作类，所有NoCode相关的接口操作实现都在这里
 *
 */

public class NoCodeAction {
    /**
     * Request parameter name for the target app; it is public, while the other parameter and
     * service names below are private.
     */
    public static final String APP_ID = "appId";
    public static final String NO_CODE_QING_SERVICE = "NoCodeQingService";
    /**
     * Shared by all handlers; failures are logged at warn or info level rather than returned to
     * the client.
     */
    public static Log logger = LogFactory.getLog(NoCodeAction.class);
    private static final String NOCODE_DEBUG_SERVICE = "NoCodeDebugService";
    private static final String NOCODE_DESIGN_METADATA_SERVICE = "NoCodeDesignMetadataService";
    private static final String FORM_ID = "formId";
    private static final String FORM_ID_LOWER_CASE = "formid";
    /**
     * Passed as the first argument to DispatchApiServiceHelper.invokeApiService only by
     * getEntityType, in place of the "kd.bos.nocode.servicehelper" prefix the other handlers use.
     */
    private static final String METADATA_SERVICE_PREFIX = "kd.bos.service";
    private static final String METADATA_SERVICE = "MetadataService";
    private static final String ENTITY_ID = "entityId";
    private static final String CACHE = "cache";
    /**
     * Written as a plain result in place of service output when neither "formId" nor "formid" was
     * sent.
     */
    private static final String MESSAGE_FORMID_IS_NULL = "formId is null";
    /**
     * Written as a plain result when the export handlers get a null, empty or whitespace-only
     * appId.
     */
    private static final String MESSAGE_APPID_IS_NULL = "appId is null";
    private static final String UTF_8 = "utf-8";
    /**
     * Response header under which getMetadata echoes the session's CSRF token.
     */
    private static final String KD_CSRF_TOKEN = "kd-csrf-token";

    public NoCodeAction() {
    }

    /**
     * True when ".do" appears anywhere in the URI, not only as a suffix, so a path such as
     * "/x.done/y" also counts as an action call.
     */
    public static boolean isActionCall(HttpServletRequest request) {
        return request.getRequestURI().contains(".do");
    }

    /**
     * A new instance is made per request, and no instance fields exist, so handlers share only
     * static constants and the logger. The first name the URI contains wins. A URI that matches
     * none leaves the response untouched, with no body and no status set here.
     */
    public static void doAction(HttpServletRequest request, HttpServletResponse response) {
        NoCodeAction action = new NoCodeAction();

        try {
            if (request.getRequestURI().contains("getWfDomainModel.do")) {
                action.getWfDomainModel(request, response);
            } else if (request.getRequestURI().contains("getMetadata.do")) {
                action.getMetadata(request, response);
            } else if (request.getRequestURI().contains("getJarInfo.do")) {
                action.getJarInfo(request, response);
            } else if (request.getRequestURI().contains("getFormMetadata.do")) {
                action.getFormMetadata(request, response);
            } else if (request.getRequestURI().contains("getEntityMetadata.do")) {
                action.getEntityMetadata(request, response);
            } else if (request.getRequestURI().contains("getEntityOperate.do")) {
                action.getEntityOperate(request, response);
            } else if (request.getRequestURI().contains("getControl.do")) {
                action.getControl(request, response);
            } else if (request.getRequestURI().contains("getTableInfo.do")) {
                action.getTableInfo(request, response);
            } else if (request.getRequestURI().contains("importMetaByApp.do")) {
                action.importMetaByApp(request, response);
            }else if (request.getRequestURI().contains("getQingMeta.do")) {
                action.getQingMeta(request, response);
            }else if (request.getRequestURI().contains("getQingData.do")) {
                action.getQingData(request, response);
            }else if (request.getRequestURI().contains("getQingQFilter.do")) {
                action.getQingQFilter(request, response);
            }else if (request.getRequestURI().contains("fixupData.do")) {
                action.fixupData(request, response);
            }else if (request.getRequestURI().contains("getDomainModel.do")) {
                action.getDomainModel(request, response);
            }else if (request.getRequestURI().contains("clearInvalidWfInfo.do")) {
                action.clearInvalidWfInfo(request, response);
            }else if (request.getRequestURI().contains("help.do")) {
                action.help(request, response);
            }else if (request.getRequestURI().contains("getEntityType.do")) {
                action.getEntityType(request, response);
            }else if (request.getRequestURI().contains("exportMetaByApp.do")) {
                action.exportMetaByApp(request, response);
            }else if (request.getRequestURI().contains("exportJsonMetaByApp.do")) {
                action.exportJsonMetaByApp(request, response);
            }else if (request.getRequestURI().contains("deleteApp.do")) {
                action.deleteApp(request, response);
            }else if (request.getRequestURI().contains("getAccessToken.do")) {
                action.getAccessToken(request, response);
            }
        } catch (IOException e) {
            logger.warn(e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (NumberFormatException e) {
            logger.warn(e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }

    }

    /**
     * Read from the system property once, at class load, falling back to 30000; changing the
     * property later has no effect on getAccessToken.
     */
    private static  int default_connectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 30000).intValue();
    /**
     * Read the same way as the connection timeout, with a fallback of 60000.
     */
    private static  int default_readTimeout =  Integer.getInteger("httpclient.readTimeout", 60000).intValue();

    /**
     * Exchanges a signed "sign" parameter for a login response. The claims supply phone, account
     * and tenant, and the body posted to the login endpoint is built from them. The client always
     * receives a JSON body: either the login response, with errorCode "0" added on success, or the
     * prepared error map.
     */
    @AllowGuest
    private void getAccessToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        // Pre-filled with errorCode "999" and a default localized message. Later steps overwrite
        // only "message", so every failure path reports "999".
        Map<String,Object> errorMap = new HashMap<>();
        errorMap.put("errorCode", "999");
        errorMap.put("message", ResManager.loadKDString("获取授权失败。", "NoCodeAction_0", "bos-nocode-core"));
        String userPhone = null;
        String accountId = null;
        String tenantId = null;
        try {
            String sign = request.getParameter("sign");
            // Any exception while reading the claims, including from a missing or unverifiable
            // sign, ends the request here with the parse-failure message. No login call is made.
            Map<String, String> requestInfo = JWTUtils.getJWTClaimsByKey(OpenApiAuthUtil.getOrCreateSC(), sign);
            userPhone = requestInfo.get("phone");
            accountId = requestInfo.get("accountId");
            tenantId = requestInfo.get("tenantId");
        } catch (Exception e) {
            errorMap.put("message", ResManager.loadKDString("请求参数解析失败，请检查。", "NoCodeAction_1", "bos-nocode-core"));
            response.getOutputStream().write(SerializationUtils.toJsonString(errorMap).getBytes(StandardCharsets.UTF_8));
            return;
        }

        // No extra headers are sent. The body maps claim values to the login fields, with "appId"
        // fixed to "nocode" and "usertype" fixed to "Mobile".
        Map<String,String> header = new HashMap<>();
        Map<String,Object> body = new HashMap<>();

        body.put("user",userPhone);
        body.put("appId","nocode");
        // The same secret that verified the incoming sign is sent as the appSecret for the login
        // call.
        body.put("appSecret",OpenApiAuthUtil.getOrCreateSC());
        body.put("tenantid",tenantId);
        body.put("accountId",accountId);
        body.put("usertype", "Mobile");

        String res = null;
        String urlCosmic = UrlService.getDomainContextUrl();
        // The login endpoint is the domain context URL with "/api/login.do" appended.
        String getAccessTokenUrl = urlCosmic + "/api/login.do";
        boolean success = false;
        try {
            // success is set only when postjson returns without throwing. On an exception, its
            // message replaces the default error message, so the client sees that text with
            // errorCode "999".
            res = NcHttpClientUtils.postjson(getAccessTokenUrl, header, body, default_connectionTimeout, default_readTimeout, true);
            success = true;
        } catch (Exception e) {
            logger.info("et:" + e.getMessage(), e);
            errorMap.put("message",e.getMessage());
        }

        try {
            // Only a successful, non-empty reply is parsed and passed on. A null or empty reply
            // falls through to the error map even though the call itself did not throw.
            if (success && StringUtils.isNotEmpty(res)) {
                Map<String,Object> resp = SerializationUtils.fromJsonString(res, Map.class);
                // errorCode "0" is added only when "status" is a real Boolean true. For example,
                // {"status":true} gains errorCode "0", while {"status":"true"} or a missing status
                // is passed through unchanged, with no errorCode.
                if (resp.get("status") instanceof Boolean && (Boolean) resp.get("status")) {
                    resp.put("errorCode","0");
                }
                res = SerializationUtils.toJsonString(resp);
                response.getOutputStream().write(res.getBytes(StandardCharsets.UTF_8));
            } else {
                response.getOutputStream().write(SerializationUtils.toJsonString(errorMap).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.info("et:" + e.getMessage(), e);
        }
    }


    /**
     * Passes "entityNumber" and "pkId" to the debug service under the resolved app and writes its
     * String reply as the result.
     */
    @AllowGuest
    private void clearInvalidWfInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // is_anonymous is evaluated twice, once for the test and once for the body. Each call
        // rebuilds the same JSON, so the written error matches the one tested.
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
            return;
        }
        String entityNumber = request.getParameter("entityNumber");
        String pkId = request.getParameter("pkId");
        String appId = this.getAppId(request);
        String result = (String) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "clearInvalidWfInfo", new Object[]{entityNumber, pkId});
        ActionUtil.writeResponseResult(response, result);
    }

    @AllowGuest
    public void getQingMeta(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {

            String appId = request.getParameter(APP_ID);
            String formId = request.getParameter(FORM_ID);

            QingMeta result = (QingMeta) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NO_CODE_QING_SERVICE, "getQingMeta", new Object[]{appId, formId});
            ActionUtil.writeResponseResult(response, SerializationUtils.toJsonString(result));
        }
    }

    @AllowGuest
    public void getQingData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {

            String appId = request.getParameter(APP_ID);
            String formId = request.getParameter(FORM_ID);
            String filters = request.getParameter("filters");
            int pageNo = Integer.parseInt(request.getParameter("pageNo"));
            int pageSize = Integer.parseInt(request.getParameter("pageSize"));
            QingData result = (QingData) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NO_CODE_QING_SERVICE, "getQingData", new Object[]{appId, formId, filters,pageNo,pageSize});
            ActionUtil.writeResponseResult(response, SerializationUtils.toJsonString(result));
        }
    }

    @AllowGuest
    public void getQingQFilter(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String formId = request.getParameter(FORM_ID);
            String filters = request.getParameter("filterStr");
            QFilter result = (QFilter) DispatchServiceHelper.invokeService("kd.bos.nocode.servicehelper", "bos", NO_CODE_QING_SERVICE, "getQFilter", new Object[]{formId, filters});
            ActionUtil.writeResponseResult(response, SerializationUtils.toJsonString(result));
    }
    private String getRelaRoot(String domainUrl){
        String[] split = domainUrl.split("/");
        return "/"+split[split.length-1];
    }


    /**
     * Uses the overload without an app id or service prefix, passing no arguments, and writes the
     * returned String.
     */
    public void getWfDomainModel(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String result = (String)DispatchApiServiceHelper.invokeApiService("NoCodeWfDesignerService", "getWfDomainModel", new Object[0]);
            ActionUtil.writeResponseResult(response, result);
        }
    }

    /**
     * Always loads client form metadata from the "bos" app, ignoring any appId parameter; "fid"
     * selects the form.
     */
    public void getMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String id = request.getParameter("fid");
            String appId = "bos";
            String metadata = (String) kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadClientFormMeta", new Object[]{id});
            // The header is added before writeResponseJson writes the body, because headers cannot
            // be added once the response is committed. It is skipped when the session has no
            // token.
            String kdCsrfToken = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            if (kd.bos.util.StringUtils.isNotEmpty(kdCsrfToken)) {
                response.addHeader(KD_CSRF_TOKEN, kdCsrfToken);
            }

            ActionUtil.writeResponseJson(response, metadata);
        }
    }

    /**
     * Serves the help page packaged at the classpath root as "nocodemetahelp.html", loaded through
     * MetadataAction's class. The finally block closes the stream and attaches a failed close to
     * an earlier error as a suppressed exception, so the first error is the one rethrown.
     */
    public void help(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            InputStream in = MetadataAction.class.getResourceAsStream("/nocodemetahelp.html");
            Throwable primaryException = null;

            try {
                ActionUtil.writeResponseResult(response, getContent(in));
            } catch (Throwable t) {
                primaryException = t;
                throw t;
            } finally {
                if (in != null) {
                    if (primaryException != null) {
                        try {
                            in.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        in.close();
                    }
                }

            }

        }
    }

    /**
     * Passes "jarname" to the debug service under the resolved app and writes its String reply.
     */
    @AllowGuest
    public void getJarInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String jarname = request.getParameter("jarname");
            String appId = this.getAppId(request);
            String jarInfo = (String)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "getJarInfo", new Object[]{jarname});
            ActionUtil.writeResponseResult(response, jarInfo);
        }
    }

    /**
     * Forwards the "tag" parameter to the debug service's "fixupData" and writes its String reply
     * unchanged.
     */
    @AllowGuest
    public void fixupData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String tag = request.getParameter("tag");
            String appId = this.getAppId(request);
            String result = (String)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "fixupData", new Object[]{tag});
            ActionUtil.writeResponseResult(response, result);
        }
    }

    /**
     * Returns form metadata from the debug service. The exact name "formId" is tried before
     * "formid"; an empty value counts as present, and only null on both triggers the
     * missing-formId message.
     */
    @AllowGuest
    public void getFormMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String formId = request.getParameter(FORM_ID);
            if (formId == null) {
                formId = request.getParameter(FORM_ID_LOWER_CASE);
            }

            if (formId == null) {
                ActionUtil.writeResponseResult(response, MESSAGE_FORMID_IS_NULL);
            } else {
                String appId = this.getAppId(request);
                ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "getFormMetadata", new Object[]{formId}));
            }
        }
    }

    /**
     * Unlike the formId handlers, no check is made here, so an absent "entityId" is passed to the
     * service as null.
     */
    @AllowGuest
    public void getEntityMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String entityId = request.getParameter(ENTITY_ID);
            String appId = this.getAppId(request);
            ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "getEntityMetadata", new Object[]{entityId}));
        }
    }

    /**
     * A non-blank "operKey" selects one operation, whose metadata the service returns as text
     * written directly. Otherwise all operations of the entity are loaded, and that result is
     * serialized with fastjson before being written.
     */
    public void getEntityOperate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String entityId = request.getParameter(ENTITY_ID);
            String operKey = request.getParameter("operKey");
            String appId = this.getAppId(request);
            if (StringUtils.isNotBlank(operKey)) {
                ActionUtil.writeResponseJson(response, (CharSequence)kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityOperationMeta", new Object[]{entityId, operKey}));
            } else {
                ActionUtil.writeResponseJson(response, JSON.toJSONString(kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityAllOperationMeta", new Object[]{entityId})));
            }

        }
    }

    /**
     * Entity metadata is read from the cache only when "cache" equals "true" in any letter case,
     * for example "TRUE". Any other value, or none, loads it through loadEntityMeta.
     */
    public void getEntityType(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String entityId = request.getParameter(ENTITY_ID);
            String cache = request.getParameter(CACHE);
            String appId = this.getAppId(request);
            if (StringUtils.isNotEmpty(cache) && cache.equalsIgnoreCase("true")) {
                ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService(METADATA_SERVICE_PREFIX, appId, METADATA_SERVICE, "loadEntityMetaFromCache", new Object[]{entityId}));
            } else {
                ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService(METADATA_SERVICE_PREFIX, appId, METADATA_SERVICE, "loadEntityMeta", new Object[]{entityId}));
            }

        }
    }

    /**
     * Same formId lookup and fallback as getFormMetadata, but the controls come from the
     * "bos"-side metadata service via invokeBOSServiceByAppId under the resolved app.
     */
    public void getControl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String formId = request.getParameter(FORM_ID);
            if (formId == null) {
                formId = request.getParameter(FORM_ID_LOWER_CASE);
            }

            if (formId == null) {
                ActionUtil.writeResponseResult(response, MESSAGE_FORMID_IS_NULL);
            } else {
                String appId = this.getAppId(request);
                ActionUtil.writeResponseJson(response, (CharSequence)kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "getControls", new Object[]{formId}));
            }
        }
    }

    /**
     * Decodes the stream as UTF-8 and appends '\n' after every line, the last one included, so
     * "a\r\nb" becomes "a\nb\n". The stream is closed here as well as by the caller.
     */
    private static String getContent(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

        String line;
        StringBuilder sb;
        for (sb = new StringBuilder(); (line = br.readLine()) != null; sb.append('\n')) {
            sb.append(line);
        }

        in.close();
        return sb.toString();
    }

    /**
     * Only null is replaced by "bos"; an empty appId parameter is kept as the empty string.
     */
    private String getAppId(HttpServletRequest request) {
        String appId = request.getParameter(APP_ID);
        appId = appId == null ? "bos" : appId;
        return appId;
    }

    /**
     * Same formId lookup as getFormMetadata; the debug service's table information is written as
     * JSON.
     */
    @AllowGuest
    public void getTableInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String formId = request.getParameter(FORM_ID);
            if (formId == null) {
                formId = request.getParameter(FORM_ID_LOWER_CASE);
            }

            if (formId == null) {
                ActionUtil.writeResponseResult(response, MESSAGE_FORMID_IS_NULL);
            } else {
                String appId = this.getAppId(request);
                ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "getTableInfo", new Object[]{formId}));
            }
        }
    }

    /**
     * Asks the debug service to export the app and expects a download URL back. A non-blank String
     * reply is wrapped in a small UTF-8 HTML page that shows the URL and links to it. Any other
     * reply, including null, a non-String or a blank String, yields the localized export-failure
     * message. appId gets no "bos" default here.
     */
    @AllowGuest
    public void exportMetaByApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String appId = request.getParameter(APP_ID);
            if (StringUtils.isBlank(appId)) {
                ActionUtil.writeResponseResult(response, MESSAGE_APPID_IS_NULL);
            } else {
                Object attUrl = DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "exportMetaByApp", new Object[]{appId});
                if (attUrl instanceof String && !StringUtils.isBlank(attUrl)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("<!DOCTYPE html>");
                    sb.append("<html lang=\"en\">");
                    sb.append("<head>");
                    sb.append("    <meta charset=\"UTF-8\">");
                    sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
                    sb.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
                    sb.append("</head>");
                    sb.append("<body>");
                    sb.append("  <p >").append((String)attUrl).append("</p>");
                    sb.append("  <a href=\"").append((String)attUrl).append("\">").append(ResManager.loadKDString("点击下载", "NoCodeAction_3", "bos-nocode-core")).append("</a>");
                    sb.append("</body>");
                    sb.append("</html>");
                    response.setContentType("text/html");

                    try {
                        // The writer wraps the response output stream, so closing it closes that
                        // stream too. The finally block keeps the first exception and attaches a
                        // failed close as suppressed.
                        OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), UTF_8);
                        Throwable primaryException = null;

                        try {
                            writer.write(sb.toString());
                            writer.flush();
                        } catch (Throwable t) {
                            primaryException = t;
                            throw t;
                        } finally {
                            if (writer != null) {
                                if (primaryException != null) {
                                    try {
                                        writer.close();
                                    } catch (Throwable closeException) {
                                        primaryException.addSuppressed(closeException);
                                    }
                                } else {
                                    writer.close();
                                }
                            }

                        }
                    } catch (IOException e) {
                        // Logged and rethrown so doAction still sets status 500, even if part of
                        // the page was already sent.
                        logger.warn(e);
                        throw e;
                    }
                } else {
                    ActionUtil.writeResponseResult(response, ResManager.loadKDString("导出生成失败。", "NoCodeAction_2", "bos-nocode-core"));
                }
            }
        }
    }
    /**
     * Same flow and page as exportMetaByApp, but calls the service's "exportJsonMetaByApp"; edits
     * to the HTML must be made in both methods to keep them alike.
     */
    @AllowGuest
    public void exportJsonMetaByApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String appId = request.getParameter(APP_ID);
            if (StringUtils.isBlank(appId)) {
                ActionUtil.writeResponseResult(response, MESSAGE_APPID_IS_NULL);
            } else {
                Object attUrl = DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "exportJsonMetaByApp", new Object[]{appId});
                if (attUrl instanceof String && !StringUtils.isBlank(attUrl)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("<!DOCTYPE html>");
                    sb.append("<html lang=\"en\">");
                    sb.append("<head>");
                    sb.append("    <meta charset=\"UTF-8\">");
                    sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
                    sb.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
                    sb.append("</head>");
                    sb.append("<body>");
                    sb.append("  <p >").append((String)attUrl).append("</p>");
                    sb.append("  <a href=\"").append((String)attUrl).append("\">").append(ResManager.loadKDString("点击下载", "NoCodeAction_3", "bos-nocode-core")).append("</a>");
                    sb.append("</body>");
                    sb.append("</html>");
                    response.setContentType("text/html");

                    try {
                        OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), UTF_8);
                        Throwable primaryException = null;

                        try {
                            writer.write(sb.toString());
                            writer.flush();
                        } catch (Throwable t) {
                            primaryException = t;
                            throw t;
                        } finally {
                            if (writer != null) {
                                if (primaryException != null) {
                                    try {
                                        writer.close();
                                    } catch (Throwable closeException) {
                                        primaryException.addSuppressed(closeException);
                                    }
                                } else {
                                    writer.close();
                                }
                            }

                        }
                    } catch (IOException e) {
                        logger.warn(e);
                        throw e;
                    }
                } else {
                    ActionUtil.writeResponseResult(response, ResManager.loadKDString("导出生成失败。", "NoCodeAction_2", "bos-nocode-core"));
                }
            }
        }
    }

    /**
     * Accepts only multipart requests. The first uploaded item is packed into a RestApiFile and
     * passed to the debug service under the resolved app, and its reply is written as JSON.
     */
    @AllowGuest
    public void importMetaByApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            if (!ServletFileUpload.isMultipartContent(request)) {
                ActionUtil.writeResponseResult(response, ResManager.loadKDString("文件上传：multipart/form-data", "NoCodeAction_4", "bos-nocode-core"));
            } else {
                RestApiFile multipartContent = null;

                try {
                    multipartContent = getMultipartContent(request);
                } catch (FileUploadException e) {
                    // A parse failure returns the upload library's message as the result instead
                    // of propagating, so doAction sets no error status.
                    ActionUtil.writeResponseResult(response, e.getMessage());
                    return;
                }

                // null means the multipart request held no items at all.
                if (multipartContent == null) {
                    ActionUtil.writeResponseResult(response, ResManager.loadKDString("文件上传获取失败。", "NoCodeAction_5", "bos-nocode-core"));
                } else {
                    String appId = this.getAppId(request);
                    ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "importMetaByApp", new Object[]{multipartContent}));
                }
            }
        }
    }

    /**
     * Parses every part with a default DiskFileItemFactory and reads the whole first item into
     * memory as bytes, whether it is a file or a form field. The returned RestApiFile carries that
     * item's name and content type, and the first item's own temporary storage is not deleted
     * here.
     */
    private static RestApiFile getMultipartContent(HttpServletRequest request) throws FileUploadException, IOException {
        DiskFileItemFactory diskFilefactoy = new DiskFileItemFactory();
        ServletFileUpload sfu = new ServletFileUpload(diskFilefactoy);
        List<FileItem> list = sfu.parseRequest(request);
        Iterator<FileItem> iterator = list.iterator();

        // only the first uploaded item is used; the others' temporary storage is removed
        if (iterator.hasNext()) {
            FileItem fileItem = iterator.next();
            iterator.forEachRemaining(FileItem::delete);
            byte[] fileData = ApiStreamUtil.getBytesByFileItem(fileItem);
            return new RestApiFile(fileItem.getName(), fileItem.getContentType(), false, fileData);
        } else {
            return null;
        }
    }
    /**
     * Forwards "modelType" and "targetFormId" to the design metadata service and writes its String
     * reply. Any exception is logged, then rethrown as an IOException that carries only the
     * original message, with no cause attached, so doAction answers 500.
     */
    public void getDomainModel(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            try {
                String modelType = request.getParameter("modelType");
                String targetFormId = request.getParameter("targetFormId");
                String appId = this.getAppId(request);
                String result = (String)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",
                        appId, NOCODE_DESIGN_METADATA_SERVICE, "getNoCodeDomainModel", new Object[]{modelType, targetFormId});
                ActionUtil.writeResponseResult(response, result);
            } catch (Exception ex) {
                logger.warn(ex);
                throw new IOException(ex.getMessage());
            }
        }
    }

    /**
     * Forwards "tag" to the debug service's "deleteApp" under the resolved app, which falls back
     * to "bos" when appId is absent.
     */
    @AllowGuest
    public void deleteApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"".equals(this.is_anonymous())) {
            ActionUtil.writeResponseResult(response, this.is_anonymous());
        } else {
            String tag = request.getParameter("tag");
            String appId = this.getAppId(request);
            String result = (String)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "deleteApp", new Object[]{tag});
            ActionUtil.writeResponseResult(response, result);
        }
    }

    /**
     * Returns a JSON object with an "error" field when a request context exists and its user id is
     * "-1". It returns "" when there is no context or any other user id. Callers test the result
     * with "".equals, so only the empty string lets a handler proceed.
     */
    private String is_anonymous() {
        if (RequestContext.get() != null && "-1".equals(RequestContext.get().getUserId())) {
            JSONObject res = new JSONObject();
            res.put("error", "未经授权的访问");
            return res.toJSONString();
        } else {
            return "";
        }
    }
}
