/*
 * Host stand-in: the host's base exception; the message is the error code's pattern formatted with the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		super(format(errorCode, args));
		this.errorCode = errorCode;
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
		this.errorCode = errorCode;
	}

	private static String format(ErrorCode errorCode, Object... args) {
		if (args == null || args.length == 0) {
			return errorCode.getMessage();
		}
		return String.format(errorCode.getMessage(), args);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
