/*
 * Host stand-in: the host's metadata web action; the no-code action loads its help page relative to this class.
 */
package kd.bos.web.actions;

public class MetadataAction {
}
