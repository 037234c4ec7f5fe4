/*
 * Host stand-in: this machine's address, from the local host name; the loopback address when it cannot be resolved.
 */
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetAddressUtils {
	private NetAddressUtils() {
	}

	public static String getLocalIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
