/*
 * Host stand-in: a mobile common filter column.
 */
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.filter.CommonFilterColumnAp;

public class MobCommonFilterColumnAp extends CommonFilterColumnAp {
}
