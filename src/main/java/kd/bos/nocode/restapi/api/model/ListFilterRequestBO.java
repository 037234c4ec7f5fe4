package kd.bos.nocode.restapi.api.model;

/**
 * Names the list config to filter: app, form and the user it belongs to.
 */
public class ListFilterRequestBO {

    private String appId;
    private String formId;
    private long userId;

    public ListFilterRequestBO() {
    }

    public ListFilterRequestBO(String appId, String formId, long userId) {
        this.appId = appId;
        this.formId = formId;
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
