/*
 * Describes a standalone cleanup target table with no linked tables. It adds nothing to the base
 * settings and only passes its arguments to the base constructor, which also derives the column
 * fields from the entity class.
 */
package com.solberix.plugin.conversation.bean.clean;

import com.solberix.plugin.conversation.type.TableCleanTaskType;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.entity.BaseEntity;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

/**
 * 单表配置接口实体
 *
 */
@Data
@NoArgsConstructor
public class SingleTableBean extends TableCleanBean {
    public SingleTableBean(TableCleanTaskType cleanType, String tn,
                           Class<? extends BaseDAO> daoClz, Class<? extends BaseEntity> entityClz,
                           @Nullable String orderField, boolean isDesc) {
        super(cleanType, tn, daoClz, entityClz, orderField, isDesc);
    }

}
