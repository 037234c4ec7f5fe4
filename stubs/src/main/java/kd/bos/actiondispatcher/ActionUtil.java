/*
 * Host stand-in: writes an action's answer to the HTTP response as UTF-8 text (a result) or JSON.
 */
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServletResponse;

public final class ActionUtil {
	private ActionUtil() {
	}

	public static void writeResponseResult(HttpServletResponse response, String result) throws IOException {
		write(response, "text/html;charset=UTF-8", result);
	}

	public static void writeResponseJson(HttpServletResponse response, CharSequence json) throws IOException {
		write(response, "application/json;charset=UTF-8", json);
	}

	private static void write(HttpServletResponse response, String contentType, CharSequence text) throws IOException {
		response.setContentType(contentType);
		response.getOutputStream().write(text == null ? new byte[0] : text.toString().getBytes(StandardCharsets.UTF_8));
		response.getOutputStream().flush();
	}
}
