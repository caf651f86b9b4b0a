/*
 * Describes a cleanup target table that is linked to a main table. It adds to the base table
 * settings the name of the field used for that link.
 */
package com.solberix.plugin.conversation.bean.clean;

import com.solberix.plugin.conversation.type.TableCleanTaskType;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.entity.BaseEntity;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

/**
 * 具备关联主表清理配置接口实体
 */
@Data
@NoArgsConstructor
public class AssociationSubTableBean extends TableCleanBean {
    private String associationField;

    public AssociationSubTableBean(TableCleanTaskType cleanType, String tn,
                                   Class<? extends BaseDAO> daoClz, Class<? extends BaseEntity> entityClz,
                                   @Nullable String orderField, boolean isDesc,
                                   String associationField) {

        // Base fields, including the column list derived from entityClz, are set before the link
        // field.
        super(cleanType, tn, daoClz, entityClz, orderField, isDesc);
        this.associationField = associationField;
    }

}
