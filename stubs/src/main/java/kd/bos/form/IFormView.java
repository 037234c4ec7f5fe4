/*
 * Host stand-in: a form view: its show parameter, data model, parent view, page cache, client proxy,
 * controls and the control states (visible, mustInput, readOnly, disabled) that rules set.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IFormView getParentView();

    /** The open view with this page id, or null. */
    IFormView getView(String pageId);

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    <T> T getControl(String key);

    void updateView(String key);

    /** Sets one state attribute (visible, mustInput, readOnly, disabled) of the named controls. */
    void setControlState(String attribute, Object value, String... keys);

    Map<String, Map<String, Object>> getControlStates();
}
