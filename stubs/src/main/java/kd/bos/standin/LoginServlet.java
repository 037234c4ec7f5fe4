/*
 * Host stand-in: the host's third-party login (/ierp/api/login.do). A JSON body naming the app "nocode", its
 * secret (OpenApiAuthUtil's) and a user gets {"status": true, "data": {"access_token", "user", ...}} with a new
 * token; anything else gets {"status": false, "message"}.
 */
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import kd.bos.nocode.utils.OpenApiAuthUtil;

public class LoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		JSONObject body;
		try (InputStream in = req.getInputStream()) {
			body = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
		}
		Map<String, Object> res = new LinkedHashMap<>();
		if (body == null || !"nocode".equals(body.getString("appId"))
				|| !OpenApiAuthUtil.getOrCreateSC().equals(body.getString("appSecret"))) {
			res.put("status", false);
			res.put("message", "appId or appSecret invalid");
		} else if (body.getString("user") == null || body.getString("user").isEmpty()) {
			res.put("status", false);
			res.put("message", "user is empty");
		} else {
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("access_token", UUID.randomUUID().toString().replace("-", ""));
			data.put("user", body.getString("user"));
			data.put("usertype", body.getString("usertype"));
			data.put("tenantid", body.getString("tenantid"));
			data.put("accountId", body.getString("accountId"));
			data.put("expire_time", System.currentTimeMillis() + 2 * 3600 * 1000L);
			res.put("status", true);
			res.put("data", data);
		}
		resp.setContentType("application/json;charset=UTF-8");
		resp.getOutputStream().write(JSON.toJSONString(res).getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
