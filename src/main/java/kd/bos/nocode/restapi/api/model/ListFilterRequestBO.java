package kd.bos.nocode.restapi.api.model;

/**
 * Names the list config to filter: app, form and the user it belongs to.
 */
public class ListFilterRequestBO {

    private String appId;
    private String formId;
    private long userId;

    public ListFilterRequestBO(String appId, String formId, long userId) {
        this.appId = appId;
        this.formId = formId;
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public long getUserId() {
        return userId;
    }
}
