package kd.bos.nocode.ext.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

/**
 * A toolbar button of a no-code table container.
 */
public class NoCodeAdvConBarItemAp extends ControlAp<NoCodeAdvConBarItemAp> {
}
