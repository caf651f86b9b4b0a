/*
 * Holds the outcome of materializing catalog tables into one carrier subject: the carrier subject
 * id, its schema, and the carrier table name for each datasource id.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 目录表物化后的承载主题结果：承载主题 id、数据源到承载表名的映射以及承载主题的 schema。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BiCatalogCarrierMaterializeResultDTO {
    private String carrierSubjectId;
    private Map<String, String> datasourceIdToCarrierTableName;
    private SubjectSchemaBean carrierSchema;
}
