/*
 * Host stand-in: a bill view. open() builds the model from the form's entity type, lets the rule
 * container handle "initialized", and reports value changes and new entry rows to it. Control states set
 * by rules and the actions sent to the client are kept for printing. Open views are found by page id.
 */
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormRuleContainer;

public class BillView implements IFormView, BillModel.Listener {
    private static final Map<String, IFormView> PAGES = new ConcurrentHashMap<>();
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final FormShowParameter showParameter;
    private final IFormView parentView;
    private final Map<String, String> cache = new HashMap<>();
    private final List<Map<String, Object>> actions = new ArrayList<>();
    private final Map<String, Object> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private IDataModel model;
    private FormRuleContainer ruleContainer;

    public BillView(FormShowParameter showParameter, IFormView parentView) {
        this.showParameter = showParameter;
        this.parentView = parentView;
        PAGES.put(pageId, this);
    }

    /** Loads or creates the bill and raises "initialized". */
    public void open() {
        model = new BillModel(EntityMetadataCache.getDataEntityType(showParameter.getFormId()), showParameter.getPkId(), this);
        ruleContainer = createRuleContainer();
        ruleContainer.raiseInitialized(model.getDataEntityType(), new RowDataEntity(0, model.getDataEntity()));
    }

    public void close() {
        PAGES.remove(pageId);
    }

    protected FormRuleContainer createRuleContainer() {
        return new FormRuleContainer(this);
    }

    protected Object createControl(String key) {
        return new Control(key, this);
    }

    @Override
    public void valueChanged(IDataEntityProperty property, RowDataEntity row) {
        if (ruleContainer != null) {
            ruleContainer.raiseFieldChanged(property, row);
        }
    }

    @Override
    public void rowAdded(DynamicObjectType entryType, RowDataEntity row) {
        if (ruleContainer != null) {
            ruleContainer.raiseItemAdded(entryType, row);
        }
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass != IClientViewProxy.class) {
            return null;
        }
        return (T) new IClientViewProxy() {
            public void addAction(String action, Object param) {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("action", action);
                a.put("param", param);
                actions.add(a);
            }

            public List<Map<String, Object>> getActions() {
                return actions;
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    @Override
    public void updateView(String key) {
        getService(IClientViewProxy.class).addAction("updateView", key);
    }

    @Override
    public void setControlState(String attribute, Object value, String... keys) {
        for (String key : keys) {
            states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(attribute, value);
        }
    }

    @Override
    public Map<String, Map<String, Object>> getControlStates() {
        return states;
    }
}
