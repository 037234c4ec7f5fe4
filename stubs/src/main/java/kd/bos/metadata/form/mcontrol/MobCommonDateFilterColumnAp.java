/*
 * Host stand-in: a mobile date filter column.
 */
package kd.bos.metadata.form.mcontrol;

public class MobCommonDateFilterColumnAp extends MobCommonFilterColumnAp {
}
