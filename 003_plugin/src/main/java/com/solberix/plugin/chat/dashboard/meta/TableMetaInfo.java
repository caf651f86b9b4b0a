package com.solberix.plugin.chat.dashboard.meta;

import com.solberix.plugin.chat.dashboard.es.mapping.entity.ESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.TableESEntity;
import lombok.Data;

/**
 * A data table behind a subject resource, indexed by its name.
 */
@Data
public class TableMetaInfo implements MetaInfo {
	private String tableName;

	@Override
	public ESEntity toESEntity() {
		TableESEntity tableESEntity = new TableESEntity();
		tableESEntity.setTableName(getTableName());
		return tableESEntity;
	}
}
