/*
 * Host stand-in: the thread-bound request context (user, tenant, account, language, session, trace, client).
 * The web start sets it per request, the host shell once. A guest is user "-1".
 */
package kd.bos.context;

import java.util.UUID;
import kd.bos.lang.Lang;
import kd.bos.standin.Settings;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String userId;
	private String tenantId = "nocode";
	private String accountId = Settings.accountId();
	private Lang lang = Lang.from(Settings.lang());
	private String globalSessionId = UUID.randomUUID().toString();
	private String traceId = UUID.randomUUID().toString().replace("-", "");
	private String client = "web";

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void set(RequestContext ctx) {
		CURRENT.set(ctx);
	}

	/** Creates a context for the given user and binds it to this thread. */
	public static RequestContext create(String userId) {
		RequestContext ctx = new RequestContext();
		ctx.userId = userId;
		set(ctx);
		return ctx;
	}

	/** Binds a copy of the given context to this thread (used by worker threads). */
	public static RequestContext copyAndSet(RequestContext source) {
		RequestContext ctx = new RequestContext();
		ctx.userId = source.userId;
		ctx.tenantId = source.tenantId;
		ctx.accountId = source.accountId;
		ctx.lang = source.lang;
		ctx.globalSessionId = source.globalSessionId;
		ctx.traceId = source.traceId;
		ctx.client = source.client;
		set(ctx);
		return ctx;
	}

	public static void remove() {
		CURRENT.remove();
	}

	public String getUserId() {
		return userId;
	}

	public long getCurrUserId() {
		return Long.parseLong(userId);
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public String getGlobalSessionId() {
		return globalSessionId;
	}

	public String getTraceId() {
		return traceId;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}
}
