package kd.bos.nocode.ext;

import kd.bos.metadata.form.FormAp;

/**
 * The blank custom page: like the blank bill, but its root control is a plain form control.
 */
public class NoCodePageTemplateEx extends NoCodeBillTemplateEx {
    @Override
    protected FormAp createRootAp() {
        return new FormAp();
    }
}
