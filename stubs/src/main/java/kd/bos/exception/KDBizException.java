/*
 * Host stand-in: a business exception carrying a message for the user.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(BosErrorCode.bOS, message);
	}
}
