package kd.bos.nocode.util;

import java.util.Map;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.gpt.Uuid10;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Writes menu entries into an app's metadata.
 */
public class MenuMetaUtils {

    /**
     * Appends a menu entry opening formId, named name, with the image and parentId of menuInfo, and
     * saves the app metadata. The entry stays hidden until the form is enabled.
     */
    public static void saveMenuInfo(String name, String formId, AppMetadata appMetadata, Map<String, Object> menuInfo) {
        AppMenuElement menu = new AppMenuElement();
        menu.setId(Uuid10.generateShortUuid());
        menu.setName(name);
        menu.setFormId(formId);
        menu.setParentId((String) menuInfo.get("parentId"));
        menu.setImage((String) menuInfo.get("image"));
        menu.setVisible(Boolean.FALSE.toString());
        menu.setSeq(appMetadata.getAppMenus().size());
        appMetadata.getAppMenus().add(menu);
        AppMetaServiceHelper.save(appMetadata);
    }
}
