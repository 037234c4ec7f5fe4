/*
 * Host stand-in: a form's runtime configuration; here only the number of the entity the form edits.
 */
package kd.bos.form;

public class FormConfig {
	private final String entityTypeId;

	public FormConfig(String entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}
}
