/*
 * Host stand-in: the sharding configuration of tables; the stand-in database shards no table.
 */
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfig;

public final class XDBConfig {
	private XDBConfig() {
	}

	public static ShardingConfigProvider getShardingConfigProvider() {
		return tableName -> null;
	}

	public interface ShardingConfigProvider {
		ShardingConfig getConfig(String tableName);
	}
}
