/*
 * Immutable Lombok-built summary of a catalog table reference in a data question, holding its
 * resource key, ids, table type, origin, display name and request aliases.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceOrigin;
import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * AI 数据问答中的目录表引用摘要。
 */
@Data
@Builder
public final class BiCatalogRef {
    private final BiCatalogResourceKey resourceKey;
    private final String displayId;
    private final String datasourceId;
    private final String semanticModelId;
    private final Integer tableType;
    private final DataQuerySourceOrigin origin;
    private final String displayName;
    private final List<String> requestAliases;

    /**
     * True only when origin is SELECTED; a null or any other origin gives false.
     */
    public boolean isSelected() {
        return origin == DataQuerySourceOrigin.SELECTED;
    }
}
