/*
 * Host stand-in: the base of a business rule: identity, source form, precondition. The form runtime
 * calls execute for each rule in its task collection.
 */
package kd.bos.entity.rule;

import kd.bos.form.rule.FormRuleExecuteContext;

public abstract class BizRule {
    private String id;
    private String source;
    private String description;
    private String preCondition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(String preCondition) {
        this.preCondition = preCondition;
    }

    public abstract void execute(FormRuleExecuteContext context);
}
