/*
 * Holds the shared, unchangeable settings for one table-cleanup target: cleanup type, table name,
 * DAO and entity classes, sort field and direction, and the entity's column fields. The full
 * constructor computes the column fields once from the entity class. The no-argument constructor
 * sets every field to null or false, so subclasses can be built empty.
 */
package com.solberix.plugin.conversation.bean.clean;

import com.solberix.plugin.conversation.type.TableCleanTaskType;
import com.solberix.plugin.conversation.util.TableCleanUtil;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.entity.BaseEntity;

import java.lang.reflect.Field;
import java.util.List;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public abstract class TableCleanBean {
    /**
     * 清理类型
     *
     * @see TableCleanTaskType
     */
    private final TableCleanTaskType cleanType;
    /**
     * 操作的目标表表名(该表为配置目标表)
     */
    private final String tableName;
    /**
     * 目标表所在模块对应的DAO类
     */
    private final Class<? extends BaseDAO> daoClass;

    /**
     * 目标表所在模块对应的Entity类
     */
    private final Class<? extends BaseEntity> entityClass;

    /**
     * 操作的目标表的Column Fields
     */
    private final List<Field> columnFields;

    /**
     * 排序字段名
     */
    @Nullable
    private final String sortField;
    /**
     * 是否倒序排序
     */
    private final boolean isDesc;

    public TableCleanBean(TableCleanTaskType cleanType, String tn,
                          Class<? extends BaseDAO> daoClz,
                          Class<? extends BaseEntity> entityClz,
                          @Nullable String orderField,
                          boolean isDesc) {
        this.cleanType = cleanType;
        this.tableName = tn;
        this.daoClass = daoClz;
        this.entityClass = entityClz;
        // Computed once here, so the column list matches the entity class passed in.
        this.columnFields = TableCleanUtil.getColumnFields(entityClz);
        this.sortField = orderField;
        this.isDesc = isDesc;
    }

    public TableCleanBean() {
        cleanType = null;
        tableName = null;
        daoClass = null;
        entityClass = null;
        columnFields = null;
        sortField = null;
        isDesc = false;
    }
}
