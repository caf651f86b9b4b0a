/*
 * Maps one data center tree node to the table fine_dora_dc_node, with its parent link, display
 * name, type, linked entry, ordering, creator, scope and analysis type as columns. Lombok
 * generates the accessors, and because callSuper is false, equality ignores fields inherited from
 * BaseEntity. The indexes cover single-column lookups by source and by parent, plus composite
 * lookups that pair scope with creator, parent or node type.
 */
package com.solberix.plugin.dora.agent.entity.datacenter;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * 数据中心节点树实体。
 */
@Entity
@Table(
        name = "fine_dora_dc_node",
        indexes = {
                @Index(name = "dora_dc_node_src_id_idx", columnList = DataCenterNodeEntity.SOURCE_ID),
                @Index(name = "dora_dc_node_parent_id_idx", columnList = DataCenterNodeEntity.PARENT_ID),
                @Index(name = "dora_dc_node_scope_cr_idx", columnList = "scope,creatorId"),
                @Index(name = "dora_dc_node_pid_scope_idx", columnList = "parentId,scope"),
                @Index(name = "dora_dc_node_type_scope_idx", columnList = "nodeType,scope")
        }
)
@Data
@EqualsAndHashCode(callSuper = false)
public class DataCenterNodeEntity extends BaseEntity {

    // These constants serve as both column names and index columns, so renaming one changes the
    // schema. The composite indexes spell these names as string literals, so they must be kept in
    // step by hand.
    public static final String SOURCE_ID = "sourceId";
    public static final String PARENT_ID = "parentId";
    public static final String ENTRY_ID = "entryId";
    public static final String NODE_TYPE = "nodeType";
    public static final String NODE_NAME = "nodeName";
    public static final String SORT_ORDER = "sortOrder";
    public static final String CREATOR_ID = "creatorId";
    public static final String ANALYSIS_TYPE = "analysisType";
    public static final String SCOPE = "scope";


    @Column(name = SOURCE_ID)
    @Getter
    private String sourceId;

    /**
     * 父节点 id。
     */
    @Column(name = PARENT_ID)
    @Getter
    private String parentId;

    /**
     * 节点展示名。
     */
    @Column(name = NODE_NAME)
    @Getter
    private String nodeName;

    /**
     * 节点类型。
     */
    @Column(name = NODE_TYPE)
    @Getter
    private String nodeType;

    /**
     * 关联的条目 id。
     */
    @Column(name = ENTRY_ID)
    @Getter
    private String entryId;

    // Declared as a wrapper type, so an unset order is null rather than zero.
    @Column(name = SORT_ORDER)
    @Getter
    private Integer sortOrder;

    @Column(name = CREATOR_ID)
    @Getter
    private String creatorId;

    // Scope values are capped at 16 characters by the column length.
    @Column(name = SCOPE, length = 16)
    @Getter
    private String scope;

    /**
     * 分析类型标识。
     */
    @Column(name = ANALYSIS_TYPE)
    @Getter
    private Integer analysisType;
}
