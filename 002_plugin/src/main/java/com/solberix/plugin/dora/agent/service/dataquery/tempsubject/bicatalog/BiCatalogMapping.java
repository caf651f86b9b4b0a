/*
 * Immutable Lombok-built mapping that links one BI catalog resource to its datasource id, semantic
 * model id, runtime table and model ids, display data and request aliases. getSourceId chooses a
 * single source id, and matches accepts a reference equal to any of the ids or aliases.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceOrigin;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectModelMapping;
import lombok.Builder;
import lombok.Data;

import java.util.Collections;
import java.util.List;

@Data
@Builder
public final class BiCatalogMapping implements DoraTempSubjectModelMapping {
    private final BiCatalogResourceKey resourceKey;
    private final String datasourceId;
    private final String semanticModelId;
    private final List<String> requestAliases;
    private final String runtimeTableId;
    private final String runtimeModelId;
    private final String displayName;
    private final Integer tableType;
    private final DataQuerySourceOrigin origin;

    /**
     * 优先返回 datasourceId；为空时回退到资源键的字符串形式。
     */
    @Override
    public String getSourceId() {
        // An empty datasourceId also falls back. With datasourceId "" and a non-null resourceKey
        // the result is resourceKey.asString(), and with both absent it is null.
        return (datasourceId == null || datasourceId.isEmpty()) ?
                (resourceKey == null ? null : resourceKey.asString()) : datasourceId;
    }

    @Override
    public boolean matches(String ref) {
        if (ref == null) {
            return false;
        }
        // A reference matches if it equals datasourceId, semanticModelId, runtimeModelId,
        // runtimeTableId or any request alias; resourceKey is not compared.
        return ref.equals(datasourceId) || ref.equals(semanticModelId) || ref.equals(runtimeModelId) || ref.equals(runtimeTableId)
                || getRequestAliases().contains(ref);
    }

    /**
     * Replaces the generated getter so that callers, including matches, get an empty list instead
     * of null.
     */
    public List<String> getRequestAliases() {
        return (requestAliases == null) ? Collections.emptyList() : requestAliases;
    }
}
