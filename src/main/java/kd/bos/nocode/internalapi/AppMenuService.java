package kd.bos.nocode.internalapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Keeps the menu entries of an app in step with its forms.
 */
public class AppMenuService {

    public static AppMenuService create() {
        return new AppMenuService();
    }

    /**
     * Renames every menu entry of the app that opens formId. The app is given by its number (an id
     * is accepted too); an unknown app changes nothing.
     */
    public void updateMenuName(String appNumber, String formId, String formName) {
        if (StringUtils.isBlank(appNumber)) {
            return;
        }
        String appId = appNumber;
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
                new QFilter("number", "=", appNumber).toArray());
        if (app != null) {
            appId = app.getString("id");
        }
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        if (appMetadata == null) {
            return;
        }
        appMetadata.getAppMenus().stream()
                .filter(m -> m.getFormId() != null && m.getFormId().equalsIgnoreCase(formId))
                .forEach(m -> m.setName(formName));
        AppMetaServiceHelper.save(appMetadata);
    }
}
