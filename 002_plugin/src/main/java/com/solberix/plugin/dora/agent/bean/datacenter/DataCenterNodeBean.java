/*
 * Mirrors one data center tree node row field for field, with a builder for assembling nodes in
 * code. fromEntity and toEntity copy the same ten fields in each direction and both return null
 * for null input, so a round trip keeps every value unchanged. nodeType and scope stay plain
 * strings, so no name is checked against any enum on either path.
 */
package com.solberix.plugin.dora.agent.bean.datacenter;

import com.solberix.plugin.dora.agent.entity.datacenter.DataCenterNodeEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A node of the data center tree: a directory or a datasource such as a subject, dashboard,
 * metric set, table or uploaded file.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataCenterNodeBean {

    private String id;
    private String parentId;
    private String nodeName;
    /**
     * A NodeType name.
     */
    private String nodeType;
    /**
     * Id of the resource the node stands for, e.g. the subject id.
     */
    private String sourceId;
    private String entryId;
    private Integer sortOrder;
    private String creatorId;
    /**
     * A DoraResourceScope name.
     */
    private String scope;
    private Integer analysisType;

    public static DataCenterNodeBean fromEntity(DataCenterNodeEntity entity) {
        if (entity == null) {
            return null;
        }
        // Fields left unset on the builder stay null, so a new column needs a line here and in
        // toEntity.
        return DataCenterNodeBean.builder()
                .id(entity.getId())
                .parentId(entity.getParentId())
                .nodeName(entity.getNodeName())
                .nodeType(entity.getNodeType())
                .sourceId(entity.getSourceId())
                .entryId(entity.getEntryId())
                .sortOrder(entity.getSortOrder())
                .creatorId(entity.getCreatorId())
                .scope(entity.getScope())
                .analysisType(entity.getAnalysisType())
                .build();
    }

    /**
     * Static, unlike ScheduledPushTaskBean.toEntity, so callers pass the bean in and may pass
     * null.
     */
    public static DataCenterNodeEntity toEntity(DataCenterNodeBean bean) {
        if (bean == null) {
            return null;
        }
        DataCenterNodeEntity entity = new DataCenterNodeEntity();
        entity.setId(bean.getId());
        entity.setParentId(bean.getParentId());
        entity.setNodeName(bean.getNodeName());
        entity.setNodeType(bean.getNodeType());
        entity.setSourceId(bean.getSourceId());
        entity.setEntryId(bean.getEntryId());
        entity.setSortOrder(bean.getSortOrder());
        entity.setCreatorId(bean.getCreatorId());
        entity.setScope(bean.getScope());
        entity.setAnalysisType(bean.getAnalysisType());
        return entity;
    }
}
