/*
 * Host stand-in: how a role uses an app: all of it, or custom permissions per form.
 */
package kd.bos.permission.nocode.model;

public enum AppUseTypeEnum {
	ALL, CUSTOM
}
