/*
 * Describes a cleanup target table that has linked sub-tables. It adds, on top of the base table
 * settings, the list of sub-table configurations and the name of the field that links rows across
 * them.
 */
package com.solberix.plugin.conversation.bean.clean;

import com.solberix.plugin.conversation.type.TableCleanTaskType;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.entity.BaseEntity;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

/**
 * 具备关联从表的主表清理配置接口实体
 */
@Data
@NoArgsConstructor
public class AssociationMainTableBean extends TableCleanBean {
    private List<AssociationSubTableBean> subTables;
    private String associationField;

    public AssociationMainTableBean(TableCleanTaskType cleanType,
                                    String tn, Class<? extends BaseDAO> daoClz,
                                    Class<? extends BaseEntity> entityClz, List<AssociationSubTableBean> subTables,
                                    @Nullable String orderField, boolean isDesc, String associationField) {
        // The base constructor also derives the column field list from entityClz before the
        // sub-table list and link field are stored.
        super(cleanType, tn, daoClz, entityClz, orderField, isDesc);
        this.subTables = subTables;
        this.associationField = associationField;
    }
}
