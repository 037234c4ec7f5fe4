/*
 * Host stand-in: the kinds of stored metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
	Form, Entity
}
