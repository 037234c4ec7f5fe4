/*
 * Host stand-in: the rule runtime of a form view. The view raises three events (initialized, field
 * changed, entry row added); a subclass queues rules into the task collection; then the queued rules run
 * in order. Rules that change values raise further events into the same collection (one chain per user
 * action), whose rules join the queue. The rules run are kept (rule, row index) for the host shell.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleDataEntities;
import kd.bos.entity.rule.TaskCollection;
import kd.bos.form.IFormView;
import kd.bos.form.rule.FormRuleExecuteContext;

public class FormRuleContainer {
    private final IFormView formView;
    private TaskCollection running;
    private static final List<Object[]> EXECUTED = new ArrayList<>();

    public FormRuleContainer(IFormView view) {
        this.formView = view;
    }

    /** The rules run since the last call, each as {rule, row index}; clears the list. */
    public static synchronized List<Object[]> takeExecuted() {
        List<Object[]> done = new ArrayList<>(EXECUTED);
        EXECUTED.clear();
        return done;
    }

    protected void onInitialized(RaiseEventSource event, TaskCollection taskContext) {
    }

    protected void onFieldChanged(RaiseEventSource event, TaskCollection taskContext) {
    }

    protected void onItemAddedOrItemReset(RaiseEventSource event, TaskCollection taskContext) {
    }

    public void raiseInitialized(DynamicObjectType type, RowDataEntity row) {
        raise(0, new RaiseEventSource(type, null, Collections.singletonList(row)));
    }

    public void raiseFieldChanged(IDataEntityProperty property, RowDataEntity row) {
        raise(1, new RaiseEventSource(property.getParent(), property, Collections.singletonList(row)));
    }

    public void raiseItemAdded(DynamicObjectType entryType, RowDataEntity row) {
        raise(2, new RaiseEventSource(entryType, null, Collections.singletonList(row)));
    }

    private void raise(int kind, RaiseEventSource event) {
        boolean outer = running == null;
        if (outer) {
            running = new TaskCollection();
        }
        TaskCollection tasks = running;
        try {
            tasks.getRaiseEventSources().add(event);
            tasks.setCurrent(event);
            if (kind == 0) {
                onInitialized(event, tasks);
            } else if (kind == 1) {
                onFieldChanged(event, tasks);
            } else {
                onItemAddedOrItemReset(event, tasks);
            }
            if (outer) {
                Object[] task;
                while ((task = tasks.poll()) != null) {
                    RuleDataEntities rule = (RuleDataEntities) task[0];
                    List<RowDataEntity> rows = rule.DataEntities;
                    synchronized (FormRuleContainer.class) {
                        EXECUTED.add(new Object[]{rule.Rule, rows == null || rows.isEmpty() ? 0 : rows.get(0).getRowIndex()});
                    }
                    rule.Rule.execute(new FormRuleExecuteContext(formView, (RaiseEventSource) task[1], rows));
                }
            }
        } finally {
            if (outer) {
                running = null;
            }
        }
    }
}
