/*
 * Host stand-in: an operation of a main entity with its validations and plug-ins.
 */
package kd.bos.metadata.entity.operation;

import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.validation.Validation;

public class Operation extends AbstractElement {
	private String operationType;
	private List<Validation> validations = new ArrayList<>();
	private List<Plugin> plugins = new ArrayList<>();

	public String getOperationType() { return operationType; }
	public void setOperationType(String operationType) { this.operationType = operationType; }
	public List<Validation> getValidations() { return validations; }
	public void setValidations(List<Validation> validations) { this.validations = validations; }
	public List<Plugin> getPlugins() { return plugins; }
	public void setPlugins(List<Plugin> plugins) { this.plugins = plugins; }
}
