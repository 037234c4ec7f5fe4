/*
 * Host stand-in: a permission item of a role on a form with the fields it hides.
 */
package kd.bos.permission.nocode.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class PermItem {
	private String id;
	private Set<String> noPermProperties = new LinkedHashSet<>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public Set<String> getNoPermProperties() { return noPermProperties; }
	public void setNoPermProperties(Set<String> noPermProperties) { this.noPermProperties = noPermProperties; }
}
