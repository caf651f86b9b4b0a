/*
 * Request body naming a parent node, a scope and the tables to add; Lombok gives each class
 * accessors, equals/hashCode, a builder and both constructors, so it can be built in code or
 * filled by a deserializer.
 */
package com.solberix.plugin.dora.controller.request.datacenter;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AddBiCatalogTableRequest {

    private String parentId;
    private String scope;
    private List<BiCatalogTableEntry> tables;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class BiCatalogTableEntry {
        private String tableName;
        private String transferName;
        private Integer tableType;
        private String engineType;
        private String packageId;
        private String folderId;
        /**
         * Per-entry parent ID, kept apart from the request-level one; nothing here links the two.
         */
        private String parentId;
        private String connectionName;
        private String dbTableName;
        private Integer extractDataSetting;
        private Long configUpdateTime;
    }
}
