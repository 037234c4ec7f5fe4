/*
 * Host stand-in: a role of a no-code app.
 */
package kd.bos.permission.nocode.model;

public class Role {
	private String id;
	private String number;
	private String name;
	private String appId;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
}
