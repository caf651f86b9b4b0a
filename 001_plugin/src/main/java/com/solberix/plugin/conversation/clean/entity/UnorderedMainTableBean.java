/*
 * Clean descriptor for an unordered main table that carries a list of sub-tables. Unlike
 * MainTableBean it has no index string. It uses separate Getter, Setter and ToString annotations
 * instead of Data.
 */
package com.solberix.plugin.conversation.clean.entity;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.entity.BaseEntity;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

// 无序主表实体类
@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class UnorderedMainTableBean extends TableCleanBean {

    // 批量删除的子表
    private List<SubTableBean> subTables;

    /**
     * The sub-table list is kept as the same object that was passed in. Everything else is set up
     * by the base constructor.
     */
    public UnorderedMainTableBean(TableType cleanType, String tableName, Class<? extends BaseDAO> daoClass, Class<? extends BaseEntity> entityClass, List<SubTableBean> subTables) {
        super(cleanType, tableName, daoClass, entityClass);
        this.subTables = subTables;
    }
}
