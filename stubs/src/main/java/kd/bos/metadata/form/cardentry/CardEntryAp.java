/*
 * Host stand-in: a card entry control.
 */
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.EntryAp;

public class CardEntryAp extends EntryAp {
}
