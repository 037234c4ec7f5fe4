/*
 * Host stand-in: a mobile base data filter column.
 */
package kd.bos.metadata.form.mcontrol;

public class MobCommonBaseDataFilterColumnAp extends MobCommonFilterColumnAp {
}
