package com.solberix.plugin.dora.agent.service.dto.dataquery;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import java.util.List;

/**
 * Schemas of several datasources, one entry per datasource model, for the data query tools.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SchemaBatchResultDTO {

    private List<? extends DatasourceSchemaDTO> datasources;

    /**
     * The schema of one model of a datasource.
     */
    @Data
    @SuperBuilder
    @NoArgsConstructor
    public static class DatasourceSchemaDTO {
        private String id;
        private String name;
        private String description;
        private String subjectId;
        private String modelId;
        private List<TableDTO> tables;
    }

    /**
     * The schema of one model of a datasource resolved in a data query runtime context.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder
    @NoArgsConstructor
    public static class DatasourceModelSchemaDTO extends DatasourceSchemaDTO {
    }

    /**
     * One table of a model.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TableDTO {
        private String tableId;
        private String tableName;
        private String tableAlias;
        private String description;
        private List<FieldDTO> fields;
    }

    /**
     * One field of a table, with a few sample values.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FieldDTO {
        private String id;
        private String fieldName;
        private String fieldAlias;
        private String fieldType;
        private String fieldKind;
        private String sourceTableId;
        private String description;
        private String comment;
        private List<String> sampleValues;
    }
}
