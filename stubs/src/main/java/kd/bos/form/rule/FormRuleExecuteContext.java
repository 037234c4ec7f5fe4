/*
 * Host stand-in: what a running rule sees: the view, its model, the event and the data entities.
 */
package kd.bos.form.rule;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.form.IFormView;

public class FormRuleExecuteContext {
    private final IFormView view;
    private final RaiseEventSource event;
    private final List<RowDataEntity> dataEntities;

    public FormRuleExecuteContext(IFormView view, RaiseEventSource event, List<RowDataEntity> dataEntities) {
        this.view = view;
        this.event = event;
        this.dataEntities = dataEntities;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public List<RaiseEventSource> getRaiseEventSources() {
        return Collections.singletonList(event);
    }

    public List<RowDataEntity> getDataEntities() {
        return dataEntities;
    }
}
