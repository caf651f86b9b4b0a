/*
 * Immutable pair of table name and engine type with Lombok value equality; asString joins them
 * with a colon, so ("sales", "jdbc") gives "sales:jdbc".
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@AllArgsConstructor
@EqualsAndHashCode
public final class BiCatalogResourceKey {
	private final String tableName;
	private final String engineType;

	public String asString() {
		return tableName + ":" + engineType;
	}
}
