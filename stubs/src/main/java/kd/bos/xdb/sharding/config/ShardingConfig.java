/*
 * Host stand-in: the sharding configuration of a table: enabled flag, sharding fields and indexed fields.
 */
package kd.bos.xdb.sharding.config;

import java.util.HashSet;
import java.util.Set;

public class ShardingConfig {
	private boolean enabled;
	private String[] shardingFields = new String[0];
	private final Options options = new Options();

	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public String[] getShardingFields() { return shardingFields; }
	public void setShardingFields(String[] shardingFields) { this.shardingFields = shardingFields; }
	public Options getOptions() { return options; }

	public static class Options {
		private final Set<String> indexNameSet = new HashSet<>();

		public Set<String> getIndexNameSet() { return indexNameSet; }
	}
}
