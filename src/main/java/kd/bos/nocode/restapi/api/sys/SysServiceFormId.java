package kd.bos.nocode.restapi.api.sys;

/**
 * Form ids of the platform's own services, which are not bills; NONE for every other id.
 */
public enum SysServiceFormId {
    NONE(""), COMMON("common"), IMAGE("image"), ATTACHMENT("attachment"), ROLE("role"), RULE("rule"),
    FORM_AUTH("form_auth"), WFMODEL("wfmodel"), WF_CENTER("wf_center"), WF_MANAGE("wf_manage"),
    PRINT("print"), ADMIN("admin"), PLAT("plat"), OCR_META("ocr_meta");

    private final String formId;

    SysServiceFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public static SysServiceFormId parse(String formId) {
        for (SysServiceFormId id : values()) {
            if (id != NONE && id.formId.equals(formId)) {
                return id;
            }
        }
        return NONE;
    }
}
