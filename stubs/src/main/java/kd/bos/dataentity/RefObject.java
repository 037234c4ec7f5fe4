/*
 * Host stand-in: a holder through which a method hands back an output value.
 */
package kd.bos.dataentity;

public class RefObject<T> {
	public T argvalue;

	public RefObject() {
	}

	public RefObject(T value) {
		this.argvalue = value;
	}

	public T getValue() {
		return argvalue;
	}

	public void setValue(T value) {
		this.argvalue = value;
	}
}
