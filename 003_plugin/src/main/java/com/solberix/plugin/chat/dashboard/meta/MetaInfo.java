/*
 * Contract for metadata objects convertible to ESEntity, with overridable text descriptions.
 */
package com.solberix.plugin.chat.dashboard.meta;

import com.solberix.plugin.chat.dashboard.es.mapping.entity.ESEntity;

public interface MetaInfo {
	ESEntity toESEntity();

	default String toDescription(){
		return this.toString();
	}
}
