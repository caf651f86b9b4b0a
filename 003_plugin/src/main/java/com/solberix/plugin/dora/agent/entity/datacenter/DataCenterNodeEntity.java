/*
 * Maps one node of a tree to a row of fine_dora_dc_node: each row points to its parent through
 * parentId and to a data source through sourceId. Beside these it holds name, type, tree entry,
 * sort position, creator and analysis type. Lombok generates the accessors, and DataCenterNodeDAO
 * is the DAO bound to this entity.
 */
package com.solberix.plugin.dora.agent.entity.datacenter;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper = false, equals and hashCode compare only the fields declared here and ignore
 * those inherited from BaseEntity. The index columnList strings are literals and must stay equal
 * to the SOURCE_ID and PARENT_ID values.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Entity
@Table(name = "fine_dora_dc_node", indexes = {
        @Index(name = "dora_dc_node_src_id_idx", columnList = "sourceId"),
        @Index(name = "dora_dc_node_parent_id_idx", columnList = "parentId")
})
public class DataCenterNodeEntity extends BaseEntity {

    // These constants serve as the column names in the @Column annotations below, so changing a
    // value renames the database column.
    public static final String SOURCE_ID = "sourceId";
    public static final String PARENT_ID = "parentId";
    public static final String ENTRY_ID = "entryId";
    public static final String NODE_TYPE = "nodeType";
    public static final String NODE_NAME = "nodeName";
    // sortOrder and analysisType are Integer fields, so an unset value stays null rather than
    // becoming zero.
    public static final String SORT_ORDER = "sortOrder";
    public static final String CREATOR_ID = "creatorId";
    public static final String ANALYSIS_TYPE = "analysisType";

    /**
     * 数据源ID
     */
    @Column(name = SOURCE_ID)
    private String sourceId;

    /**
     * 父节点ID
     */
    @Column(name = PARENT_ID)
    private String parentId;

    /**
     * 节点名称
     */
    @Column(name = NODE_NAME)
    private String nodeName;

    /**
     * 节点类型
     */
    @Column(name = NODE_TYPE)
    private String nodeType;

    /**
     * 树条目ID
     */
    @Column(name = ENTRY_ID)
    private String entryId;

    /**
     * 排序位置
     */
    @Column(name = SORT_ORDER)
    private Integer sortOrder;

    /**
     * 创建人ID
     */
    @Column(name = CREATOR_ID)
    private String creatorId;

    /**
     * 分析类型
     */
    @Column(name = ANALYSIS_TYPE)
    private Integer analysisType;
}
