/*
 * Clean descriptor for a main table. It adds its linked sub-tables and an index string to the base
 * table metadata. Lombok equality is generated with callSuper=false, so inherited fields are not
 * compared.
 */
package com.solberix.plugin.conversation.clean.entity;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.entity.BaseEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

// 主表实体类
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class MainTableBean extends TableCleanBean {

    // 关联的子表
    private List<SubTableBean> subTables;

    private String index;

    /**
     * The base fields and reflection-derived columns come from the super constructor. The
     * subTables list is kept as the same list object that was passed in.
     */
    public MainTableBean(TableType cleanType, String tableName, Class<? extends BaseDAO> daoClass, Class<? extends BaseEntity> entityClass, List<SubTableBean> subTables, String index) {
        super(cleanType, tableName, daoClass, entityClass);
        this.subTables = subTables;
        this.index = index;
    }
}
