/*
 * Holds the metadata for one table to be cleaned: its clean type, name, DAO class and entity
 * class. It also holds the entity's column fields and primary-key field, which are found by
 * reflection through TableCleanUtils at construction time. All fields are final. The forced no-arg
 * constructor leaves them null.
 */
package com.solberix.plugin.conversation.clean.entity;

import com.solberix.plugin.conversation.clean.utils.TableCleanUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.entity.BaseEntity;

import java.lang.reflect.Field;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

// 表清理基类实体
@Data
@NoArgsConstructor(force = true)
public abstract class TableCleanBean {
    // 数据清理类型
    private final TableType cleanType;

    // 数据表名
    private final String tableName; // 表名

    // 表的DAO引用（类型安全）
    private final Class<? extends BaseDAO> daoClass;

    // 表的实体 Class（用于结构分析）
    private final Class<? extends BaseEntity> entityClass; // 表结构 Class

    // 实体类的列字段
    private final List<Field> columnFields;


    // 列字段中的主键字段
    private final Field idField;


    /**
     * columnFields must be filled in before idField, because the id field is looked up within
     * those columns.
     */
    public TableCleanBean(TableType cleanType, String tableName, Class<? extends BaseDAO> daoClass, Class<? extends BaseEntity> entityClass) {
        this.cleanType = cleanType;
        this.tableName = tableName;
        this.daoClass = daoClass;
        this.entityClass = entityClass;
        this.columnFields = TableCleanUtils.getColumnField(entityClass);
        this.idField = TableCleanUtils.getIdField(columnFields);
    }

    public void cleanTable() {
        // The base implementation only logs the table name and deletes nothing.
        FineLoggerFactory.getLogger().info("[DailyLongTableCleanJob] Start to clean" + getTableName());
    }

    // 数据表的清理类型
    public enum TableType {
        MAIN_TABLE,
        UNORDERED_MAIN_TABLE,
        SUB_TABLE,
        UNORDERED_TABLE,
        ORDER_TABLE

    }
}
