/*
 * Host stand-in: the host's error codes that the code raises.
 */
package kd.bos.exception;

public final class BosErrorCode {
	private BosErrorCode() {
	}

	public static final ErrorCode bOS = new ErrorCode("bos", "%s");
	public static final ErrorCode apiIO = new ErrorCode("apiIO", "%s");
}
