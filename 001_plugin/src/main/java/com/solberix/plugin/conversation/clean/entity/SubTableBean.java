/*
 * Clean descriptor for a sub-table. It adds no state of its own, and all of its metadata comes
 * from the base bean.
 */
package com.solberix.plugin.conversation.clean.entity;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

// 子表实体类
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class SubTableBean extends TableCleanBean {
    /**
     * The super constructor reflects over entityClass to find the column fields and the id field.
     */
    public SubTableBean(TableType cleanType, String tableName, Class<? extends BaseDAO> daoClass, Class<? extends BaseEntity> entityClass) {
        super(cleanType, tableName, daoClass, entityClass);
    }
}
