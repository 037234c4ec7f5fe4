/*
 * Host stand-in: form configurations by form number. A form edits the entity saved under its own number, so the
 * entity type id is the name of the main entity type that EntityMetadataCache builds for that number.
 */
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;

public final class FormMetadataCache {
	private FormMetadataCache() {
	}

	public static FormConfig getFormConfig(String formNumber) {
		return new FormConfig(EntityMetadataCache.getDataEntityType(formNumber).getName());
	}
}
