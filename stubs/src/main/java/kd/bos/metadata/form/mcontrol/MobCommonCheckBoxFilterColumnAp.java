/*
 * Host stand-in: a mobile check box filter column.
 */
package kd.bos.metadata.form.mcontrol;

public class MobCommonCheckBoxFilterColumnAp extends MobCommonFilterColumnAp {
}
