/*
 * Host stand-in: a plug-in registration (class name, description, enabled) held by an operation or form.
 */
package kd.bos.metadata;

public class Plugin {
	private String className;
	private String description;
	private boolean enabled = true;

	public Plugin() {
	}

	public Plugin(String className) {
		this.className = className;
	}

	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
