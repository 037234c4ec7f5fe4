/*
 * Holds the settings of a business button as strings; which of them apply depends on
 * operationType, and no member checks that the matching fields are filled or that the code is one
 * of the known values.
 */
package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * A business button. Operation type "1" starts triggerProcess, "2" opens inputForm to enter a
 * record (inputContent names its fields, triggerProcessAfterInput may start a process after it),
 * "3" opens targetUrl.
 */
public class NoCodeBizButtonAp extends ControlAp<NoCodeBizButtonAp> {
    /**
     * Kept as text exactly as set; nothing here compares it, so any string, including null, is
     * accepted.
     */
    private String operationType;
    private String inputForm;
    /**
     * Only meaningful with operation type "2", alongside inputForm.
     */
    private String inputContent;
    private String triggerProcess;
    private String triggerProcessAfterInput;
    /**
     * Stored unchanged; no format or scheme is checked in this class.
     */
    private String targetUrl;

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getInputForm() {
        return inputForm;
    }

    public void setInputForm(String inputForm) {
        this.inputForm = inputForm;
    }

    public String getInputContent() {
        return inputContent;
    }

    public void setInputContent(String inputContent) {
        this.inputContent = inputContent;
    }

    public String getTriggerProcess() {
        return triggerProcess;
    }

    public void setTriggerProcess(String triggerProcess) {
        this.triggerProcess = triggerProcess;
    }

    public String getTriggerProcessAfterInput() {
        return triggerProcessAfterInput;
    }

    public void setTriggerProcessAfterInput(String triggerProcessAfterInput) {
        this.triggerProcessAfterInput = triggerProcessAfterInput;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
