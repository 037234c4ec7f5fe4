/*
 * Host stand-in: reads the claims of an HS256-signed JWT after checking its signature with the given key.
 */
package kd.bos.login.utils;

import com.alibaba.fastjson.JSON;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class JWTUtils {
	private JWTUtils() {
	}

	public static Map<String, String> getJWTClaimsByKey(String key, String jwt) throws GeneralSecurityException {
		String[] parts = jwt.split("\\.");
		if (parts.length != 3) {
			throw new GeneralSecurityException("not a signed JWT");
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
		if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
			throw new GeneralSecurityException("JWT signature does not match");
		}
		Map<String, Object> claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
		Map<String, String> result = new HashMap<>();
		claims.forEach((k, v) -> result.put(k, v == null ? null : String.valueOf(v)));
		return result;
	}
}
