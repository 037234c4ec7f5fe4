/*
 * Host stand-in: a role's permission items on one form, by permission item id.
 */
package kd.bos.permission.nocode.model;

import java.util.HashMap;
import java.util.Map;

public class EntityPerm {
	private String entityNumber;
	private Map<String, PermItem> permItemMap = new HashMap<>();

	public String getEntityNumber() { return entityNumber; }
	public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
	public Map<String, PermItem> getPermItemMap() { return permItemMap; }
	public void setPermItemMap(Map<String, PermItem> permItemMap) { this.permItemMap = permItemMap; }
}
