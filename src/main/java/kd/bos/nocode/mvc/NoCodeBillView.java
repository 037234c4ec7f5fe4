/*
 * Bill view for no-code forms. It uses NoCodeFormRuleContainer to run form rules and builds a
 * NoCodeRefBillTableGrid for any control whose model property is a NoCodeRefBillTableProp. All
 * other controls are left to BillView.
 */
package kd.bos.nocode.mvc;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormRuleContainer;
import kd.bos.nocode.ext.form.control.NoCodeRefBillTableGrid;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.rule.NoCodeFormRuleContainer;

/**
 * 无代码单据视图：规则由 NoCodeFormRuleContainer 执行，关联子表以 NoCodeRefBillTableGrid 呈现
 */
public class NoCodeBillView extends BillView {

    public NoCodeBillView(FormShowParameter showParameter, IFormView parentView) {
        super(showParameter, parentView);
    }

    public String getFormId() {
        return getFormShowParameter().getFormId();
    }

    @Override
    protected FormRuleContainer createRuleContainer() {
        return new NoCodeFormRuleContainer(this);
    }

    @Override
    protected Object createControl(String key) {
        // When no model exists yet, the null check falls through to the default control.
        if (getModel() != null && getModel().getProperty(key) instanceof NoCodeRefBillTableProp) {
            return new NoCodeRefBillTableGrid(key, this);
        }
        return super.createControl(key);
    }
}
