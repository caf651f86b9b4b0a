/*
 * Describes a dataset datasource by its names, location identifiers, linked connection, physical
 * table and update settings, as a Lombok bean with accessors, a builder and both constructors. It
 * reports its kind through getType, so code holding a DatasourceConfig can tell it apart from
 * other configs.
 */
package com.solberix.plugin.dora.agent.bean.config;

import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SolbeRix 数据集配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BiCatalogTableConfig implements DatasourceConfig {
    /**
     * 数据集名称
     */
    private String tableName;

    /**
     * 中转名称
     */
    private String transferName;

    /**
     * 表类型
     */
    private Integer tableType;

    /**
     * 引擎类型
     */
    private String engineType;

    /**
     * 所属包
     */
    private String packageId;

    /**
     * 所属业务表
     */
    private String folderId;

    /**
     * 父目录
     */
    private String parentId;

    /**
     * 自助数据集关联数据连接
     */
    private String connectionName;

    /**
     * 物理表名
     */
    private String dbTableName;

    /**
     * 更新方式配置开关标识
     */
    private Integer extractDataSetting;

    /**
     * 最后更新时间
     */
    private Long configUpdateTime;

    @Override
    public String getType() {
        // The type string is the enum constant's name, so renaming BI_CATALOG_TABLE changes the
        // value returned here.
        return DatasourceType.BI_CATALOG_TABLE.name();
    }
}
