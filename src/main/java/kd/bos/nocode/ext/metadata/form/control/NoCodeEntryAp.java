package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.control.EntryAp;

/**
 * The control of a no-code table.
 */
public class NoCodeEntryAp extends EntryAp {
}
