/*
 * Host stand-in: the sharding configuration of a child table, which follows its parent's.
 */
package kd.bos.xdb.sharding.config;

public class ChildrenTableConfig extends ShardingConfig {
	private ShardingConfig parent;

	public ShardingConfig getParent() { return parent; }
	public void setParent(ShardingConfig parent) { this.parent = parent; }
}
