/*
 * Host stand-in: a validation rule of an operation.
 */
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class Validation {
	private String id;
	private LocaleString description;
	private boolean enabled;
	private String ruleType;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public LocaleString getDescription() { return description; }
	public void setDescription(LocaleString description) { this.description = description; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public String getRuleType() { return ruleType; }
	public void setRuleType(String ruleType) { this.ruleType = ruleType; }
}
