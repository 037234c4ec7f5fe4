/*
 * Serves no-code HTTP GET and POST requests through one dispatcher, doAction, inside a trace span.
 * Requests whose path starts with a known API version go through the REST API pipeline. There,
 * parameters are parsed into a RestApiContext, and the request is then sent to a direct service by
 * reflection, retried for permission management, redirected for OCR image shares, gated by a
 * one-time token for share verification, or executed generically. Errors are rendered by
 * ResultProcessUtil, and the context is closed afterwards. Action calls go to NoCodeAction, and
 * every other request gets an HTML page: the app shell when the user is licensed or uses a valid
 * share link, otherwise a no-license page.
 */
package kd.bos.nocode.restapi.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeAction;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.restapi.action.operation.RestApiExecute;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiServiceResult;
import kd.bos.nocode.restapi.common.constant.ApiVersion;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.ParameterHelper;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.result.ResultProcessUtil;
import kd.bos.nocode.utils.NcRetryUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;
import kd.bos.util.NetAddressUtils;

public class NoCodeServlet extends HttpServlet {

    private final static long serialVersionUID = 183748932942092L;
    private final static Log LOG = LogFactory.getLog(NoCodeServlet.class);
    /**
     * Local address recorded as the server side in the API call trace tags.
     */
    private final String localIp = NetAddressUtils.getLocalIpAddress();
    /**
     * License group the current user must belong to in hasLicense, unless a valid share link or
     * the development tenant lets the request through first.
     */
    private static final Long licenseGroupId = 640L;

    /**
     * 处理一个HTTP的GET请求
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        doAction(req, resp, HttpMethod.GET);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        doAction(req, resp, HttpMethod.POST);
    }

    @SuppressWarnings("unchecked")
    private void doAction(HttpServletRequest req, HttpServletResponse resp, HttpMethod method) {
        // The span is closed by try-with-resources after whichever branch below finishes,
        // including the early returns.
        try (TraceSpan traceSpan = Tracer.create("nocode", req.getRequestURI())) {
            RequestContext current = RequestContext.get();

            // The trace tags need the client from the request context, so they are skipped when no
            // context is bound.
            if (current != null) {
                //处理traceid
                String destAppId = req.getHeader("cqappid");
                TopologyTagInject.setWebTag(traceSpan.getInnerSpan(), TopologyTagInject.getClient(current.getClient()),
                        destAppId);
                APICallTagInject.setHttpTag(traceSpan.getInnerSpan(), req.getRemoteAddr(),
                        localIp, "http", req.getRequestURI(), destAppId);
            }
            if (isApi(req)) {
                String apiUrl = ParameterHelper.getApiUrl(req);
                RestApiContext apiContext = new RestApiContext(req, resp, apiUrl);
                apiContext.setMethod(method);
                // The context is bound before processParameter and getRestApiRequest run, and both
                // take no arguments. The finally block clears it on every path, including the
                // early returns.
                RestApiContext.set(apiContext);
                try {
                    ParameterHelper.processParameter();
                    Pair<Boolean, DirectRestApiService> isDirect = ParameterHelper.isDirectRequest(apiUrl);
                    RestApiRequest<Map<String, Object>> restApiRequest = ParameterHelper.getRestApiRequest();
                    Map<String, String> queryString = restApiRequest.getHttpQueryString();
                    // A direct service is called by reflection on its public execute(RestApiParam)
                    // method. Its return value is discarded, and ResultProcessUtil is not called
                    // on this path.
                    if (isDirect.getKey()) {
                        DirectRestApiService ins = isDirect.getValue();
                        Method m = ins.getClass().getMethod("execute", RestApiParam.class);
                        m.setAccessible(true);
                        m.invoke(ins, new RestApiParam(restApiRequest));
                    } else {
                        // Permission-management calls go through NcRetryUtil with a limit argument
                        // of 5 and a predicate. The predicate is true only when the first returned
                        // row has use or manage set; null data or no rows gives false.
                        if (restApiRequest.getUrl().endsWith("/perm/manage")) {
                            RestApiServiceData<RestApiServiceResult> result =
                                (RestApiServiceData<RestApiServiceResult>) NcRetryUtil.withRetry(() -> RestApiExecute.execute(restApiRequest), 5, r -> {
                                    RestApiQueryResult data = (RestApiQueryResult) r.getResponse().getData();
                                    if(data != null && data.getRows().size() != 0) {
                                        Map<String, Object> row = (Map<String, Object>) data.getRows().get(0);
                                        return (Boolean) row.get("use") || (Boolean) row.get("manage");
                                    }
                                    return false;
                                });
                            ResultProcessUtil.processResult(result, req);
                        }else {
                        // Handles an OCR image share URI whose redirect parameter names both an
                        // attachment image download and an OCR form path and passes
                        // isLocalRedirect. Such a request is redirected at once, without executing
                        // the API. The redirect value is cleaned with FileUtils before both the
                        // host check and the redirect.
                        if (req.getRequestURI().contains("/ocr_meta/showImage/share/") && req.getParameter("redirect") != null
                                && req.getParameter("redirect").contains("/attachment/downloadImage/")
                                && req.getParameter("redirect").contains("/nocode/ocr_form/")
                                && isLocalRedirect(FileUtils.cleanString(req.getParameter("redirect")))) {
                            //分享ocr增值链接放开license控制
                            resp.sendRedirect(FileUtils.cleanString(req.getParameter("redirect")));
                            return;
                        }
                        // Share verification needs a verifyToken query parameter that is found in
                        // the cache. On success the cached entry is removed, so each token works
                        // once. A missing parameter or an unknown token gets the no-license page
                        // with its message swapped for a re-verify prompt, and the method returns
                        // without executing the API.
                        if (req.getRequestURI().endsWith("/share/verify_config")) {
                            boolean hasLis = true;
                            if (queryString.containsKey("verifyToken")) {
                                String webToken = queryString.get("verifyToken");
                                String cacheToken = NoCodeCacheService.getInstance().get(webToken);
                                if (cacheToken == null) {
                                    hasLis = false;
                                } else {
                                    NoCodeCacheService.getInstance().remove(webToken);
                                }
                            } else {
                                hasLis = false;
                            }
                            if (!hasLis) {
                                resp.setContentType("text/html");
                                try (OutputStreamWriter writer = new OutputStreamWriter(
                                        resp.getOutputStream(),
                                        StandardCharsets.UTF_8)) {
                                    LOG.debug("nocode license userid:" + RequestContext.get().getCurrUserId());
                                    writer.write(getNoLicenseHtml(req).replace("没有许可", "请重新验证"));
                                    writer.flush();
                                } catch (IOException ioe) {
                                    LOG.debug(ExceptionUtils.getExceptionStackTraceMessage(ioe));
                                }
                                return;
                            }
                        }
                        // Successful verification falls through to here, as do all other API
                        // requests.
                        RestApiServiceData<RestApiServiceResult> result = RestApiExecute.execute(restApiRequest);
                        ResultProcessUtil.processResult(result, req);
                        }
                    }
                } catch (Exception ex) {
                    LOG.warn(ex);
                    RestApiContext.getContext().setException(ex);
                    ResultProcessUtil.processException(req);
                } finally {
                    RestApiContext.close();
                }
            } else if (NoCodeAction.isActionCall(req)) {
                NoCodeAction.doAction(req, resp);
            } else {
                doHistory(req, resp);
            }
        }
    }

    private static boolean isLocalRedirect(String target) {
        if (target == null || target.indexOf('\\') != -1) {
            return false;
        }
        if (target.startsWith("/")) {
            return !target.startsWith("//");
        }
        String domainUrl = UrlService.getDomainContextUrl();
        if (domainUrl == null) {
            return false;
        }
        try {
            String authority = new URI(domainUrl).getRawAuthority();
            if (authority == null) {
                return false;
            }
            String lower = target.toLowerCase(Locale.ROOT);
            String prefix = "//" + authority.toLowerCase(Locale.ROOT) + "/";
            return lower.startsWith("http:" + prefix) || lower.startsWith("https:" + prefix);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Drops one leading slash and adds a trailing slash, so neither changes the result, then
     * prefix-matches the path against the names of ApiVersion.TWO and ApiVersion.ONE.
     */
    private boolean isApi(HttpServletRequest req) {
        String apiUrl = ParameterHelper.getApiUrl(req);
        if (apiUrl.startsWith("/")) {
            apiUrl = apiUrl.substring(1);
        }
        if (!apiUrl.endsWith("/")) {
            apiUrl = apiUrl + "/";
        }
        return apiUrl.startsWith(ApiVersion.TWO.getName()) || apiUrl.startsWith(ApiVersion.ONE.getName());
    }

    /**
     * 处理一个HTTP历史action请求
     */
    public static void doHistory(HttpServletRequest req, HttpServletResponse servletResponse) {
        // Writes the app shell for licensed users and the no-license page otherwise, always as
        // UTF-8 HTML. A write failure is only logged at debug level.
        servletResponse.setContentType("text/html");
        try (OutputStreamWriter writer = new OutputStreamWriter(servletResponse.getOutputStream(),
                StandardCharsets.UTF_8)) {
            boolean hasLis = hasLicense(req);
            if (!hasLis) {
                LOG.debug("nocode license userid:" + RequestContext.get().getCurrUserId());
            }
            writer.write(hasLis ? getNocodeIndexHtml(req) : getNoLicenseHtml(req));
            writer.flush();
        } catch (IOException ioe) {
            LOG.debug(ExceptionUtils.getExceptionStackTraceMessage(ioe));
        }
    }

    /**
     * Grants access, in order, for a valid share id, for the development tenant, or by the user's
     * membership in licenseGroupId. The share id is the text after the last /share/: for
     * /app/share/abc it is abc. A URI ending in /share/ yields the part before it instead, because
     * split drops the trailing empty string.
     */
    private static boolean hasLicense(HttpServletRequest req) {
        if (req.getRequestURI().indexOf("/share/") != -1) {
            String[] split = req.getRequestURI().split("/share/");
            String shareId = split[split.length - 1];
            if (NoCodePermHelper.isValidShareId(shareId)) {
                return true;
            }
        }
        boolean dev = "tenant_devcore_dev".equals(RequestContext.get().getTenantId());
        if (dev) {
            return true;
        }
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), licenseGroupId);
        return licenseCheckResult.getHasLicense();

    }

    public static String getNocodeIndexHtml(HttpServletRequest request) {
        // Debug mode is on only when kdweb_debug equals true, ignoring case. The CDN path goes
        // through cleanXSSContent before it is placed inside a script string.
        boolean debug = "true".equalsIgnoreCase(request.getParameter("kdweb_debug"));
        String cdn = StringUtil.cleanXSSContent(request.getParameter("kdweb_cdn"));
        String domainUrl = UrlService.getDomainContextUrl();
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html lang=\"en\">");
        sb.append("<head>");
        sb.append("    <meta charset=\"UTF-8\">");
        sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
        sb.append("    <meta http-equiv=\"Cache-Control\" content=\"max-age=31536000\" >");
        sb.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no, viewport-fit=cover\">");
        sb.append("    <link rel=\"icon\" href=\"").append(getRelaRoot(domainUrl)).append("/public/thirdjs/image/favicon.ico\" type=\"image/x-icon\">");
        sb.append(ResManager.loadKDString("    <title>无代码平台</title>", "NoCodeServlet_0", "bos-nocode-core", new Object[0]));
        sb.append("    <script>");
        if (StringUtils.isNotBlank(cdn)) {
            sb.append("     window.__kd_cdnPath__ = '").append(cdn).append("';");
        }
        if (debug) {
            sb.append("     window.__kd_debug__ = true;");
        }
        // User, tenant and language become empty strings when no request context is bound.
        sb.append("     window.__kd_nocode_userid__ = '").append(getCurrentUserId()).append("';");
        sb.append("     window.__kd_nocode_tenantid__ = '").append(getTenantId()).append("';");
        sb.append("     window.__kd_nocode_lang__ = '").append(getLang()).append("';");
        sb.append("    </script>");
        // The startup script URL carries a newly generated id on each render, so it differs per
        // page load even though the page declares a long cache age.
        sb.append("    <script src=\"").append(getRelaRoot(domainUrl)).append("/ncp").append("/nocode/js/startup.js?v=").append(Long.toString(ID.genLongId())).append("\"></script>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("  <div id=\"app\"></div>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }

    /**
     * Static no-license page centred with flexbox. The verify_config branch replaces this page's
     * message text, and that replacement matches only where the loaded string contains the
     * original wording.
     */
    public static String getNoLicenseHtml(HttpServletRequest request) {
        String domainUrl = UrlService.getDomainContextUrl();
        String relaRoot = getRelaRoot(domainUrl);
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html lang=\"en\">");
        sb.append("<head>");
        sb.append("    <meta charset=\"UTF-8\">");
        sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
        sb.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\">");
        sb.append("    <link rel=\"icon\" href=\"").append(relaRoot).append("/public/thirdjs/image/favicon.ico\" type=\"image/x-icon\">");
        sb.append(ResManager.loadKDString("    <title>无代码平台</title>", "NoCodeServlet_0", "bos-nocode-core", new Object[0]));
        sb.append("  <style>");
        sb.append("    html, body, div{ padding: 0; margin: 0; font-size: 14px; height: 100%; }");
        sb.append("    div{ background-color:#F8FAFC; display: flex; justify-content: center; align-items: center; flex-direction: column; }");
        sb.append("  </style>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("  <div>");
        sb.append("    <img src=\"").append(relaRoot).append("/ncp/images/noPermission.png\" width=\"224\" height=\"128\" alt=\"\">");
        sb.append(ResManager.loadKDString("    <p> 没有许可 </p>", "NoCodeServlet_1", "bos-nocode-core", new Object[0]));
        sb.append("  </div>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }

    private static String getCurrentUserId() {
        if (RequestContext.get() == null) {
            return "";
        }
        return String.valueOf(RequestContext.get().getCurrUserId());
    }

    private static String getTenantId() {
        if (RequestContext.get() == null) {
            return "";
        }
        return String.valueOf(RequestContext.get().getTenantId());
    }

    private static String getLang() {
        if (RequestContext.get() == null) {
            return "";
        }
        return String.valueOf(RequestContext.get().getLang());
    }

    private static String getRelaRoot(String domainUrl) {
        if (domainUrl == null) {
            return null;
        }
        String url = domainUrl.replace("http://", "")
                .replace("https://", "");
        String[] split = url.split("/");
        if (split.length == 1) {
            //只有域名没有上下文路径时，相对根路径为空
            return "";
        }
        return "/" + split[split.length - 1];
    }
}
