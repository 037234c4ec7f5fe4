/*
 * Host stand-in: a command-line shell that plays the host for the entry points it calls in-process.
 * Usage: HostShell <area> <command> [args...]; the area names kd.bos.standin.shell.<Area>Shell,
 * whose static run(command, args) answer is printed as JSON. The request context is set once.
 */
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import kd.bos.context.RequestContext;

public final class HostShell {
	private HostShell() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: HostShell <designer|ai|rule|func|list> <command> [args...]");
			System.exit(2);
		}
		RequestContext.create(Settings.userId());
		String area = Character.toUpperCase(args[0].charAt(0)) + args[0].substring(1);
		Class<?> shell = Class.forName("kd.bos.standin.shell." + area + "Shell");
		Object result;
		try {
			result = shell.getMethod("run", String.class, String[].class).invoke(null, args[1],
					Arrays.copyOfRange(args, 2, args.length));
		} catch (InvocationTargetException e) {
			throw (Exception) e.getTargetException();
		}
		System.out.println(result instanceof String ? result
				: JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect));
		System.exit(0);
	}
}
