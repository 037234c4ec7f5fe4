/*
 * Host stand-in: marks an action method that the host's action dispatcher lets a guest call.
 */
package kd.bos.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AllowGuest {
}
