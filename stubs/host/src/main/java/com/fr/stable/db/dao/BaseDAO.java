package com.fr.stable.db.dao;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.stable.db.session.DAOSession;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.data.DataColumn;
import com.fr.stable.query.data.DataList;
import host.MemoryQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Host stand-in: the BI platform's BaseDAO, the table of one entity class (getEntityClass) kept in
 * the in-memory store of the DAOSession it is built on. Rows are keyed by the entity's id: add
 * fails on a taken id (an entity added without an id gets a new UUID), update changes the row with
 * the entity's id and does nothing when there is none (as SQL UPDATE), addOrUpdate does either.
 * Queries evaluate the QueryCondition for real (host.MemoryQuery) and return copies of the rows.
 */
public abstract class BaseDAO<T> {

    private final DAOSession session;

    public BaseDAO(DAOSession session) {
        this.session = session;
    }

    protected abstract Class<T> getEntityClass();

    protected DAOSession getSession() {
        return session;
    }

    public void add(T entity) throws Exception {
        session.insert(getEntityClass(), idOf(entity, true), entity);
    }

    public void update(T entity) throws Exception {
        session.replace(getEntityClass(), idOf(entity, false), entity);
    }

    public void addOrUpdate(T entity) throws Exception {
        Object id = idOf(entity, true);
        if (!session.replace(getEntityClass(), id, entity)) {
            session.insert(getEntityClass(), id, entity);
        }
    }

    /**
     * Sets the given columns to the given values in every row the condition selects; returns how
     * many rows changed.
     */
    public int update(Map<String, ?> values, QueryCondition condition) throws Exception {
        int changed = 0;
        for (T row : selectStored(condition, false)) {
            T copy = DAOSession.copy(row);
            for (Map.Entry<String, ?> value : values.entrySet()) {
                MemoryQuery.write(copy, value.getKey(), value.getValue());
            }
            if (session.replace(getEntityClass(), idOf(row, false), copy)) {
                changed++;
            }
        }
        return changed;
    }

    public boolean remove(String id) throws Exception {
        return id != null && session.delete(getEntityClass(), id);
    }

    /**
     * Removes every row the condition selects; returns how many.
     */
    public int remove(QueryCondition condition) throws Exception {
        int removed = 0;
        for (T row : selectStored(condition, true)) {
            if (session.delete(getEntityClass(), idOf(row, false))) {
                removed++;
            }
        }
        return removed;
    }

    public T getById(String id) throws Exception {
        if (id == null) {
            return null;
        }
        return DAOSession.copy(getEntityClass().cast(session.row(getEntityClass(), id)));
    }

    public List<T> find(QueryCondition condition) throws Exception {
        List<T> result = new ArrayList<>();
        for (T row : selectStored(condition, true)) {
            result.add(DAOSession.copy(row));
        }
        return result;
    }

    /**
     * The first row the condition selects (in its sort order), or null.
     */
    public T findOne(QueryCondition condition) throws Exception {
        List<T> rows = selectStored(condition, true);
        return rows.isEmpty() ? null : DAOSession.copy(rows.get(0));
    }

    /**
     * How many rows the condition's restrictions select (groups, when it groups), paging aside.
     */
    public long count(QueryCondition condition) throws Exception {
        if (condition != null && !condition.getGroupBy().isEmpty()) {
            List<DataColumn> columns = MemoryQuery.columnsOf(condition.getGroupBy().toArray(new String[0]));
            return MemoryQuery.project(rows(), condition, columns, false).size();
        }
        return selectStored(condition, false).size();
    }

    /**
     * The page of rows the condition selects, with the count of all rows it selects.
     */
    public DataList<T> findWithTotalCount(QueryCondition condition) throws Exception {
        List<T> all = selectStored(condition, false);
        List<T> page = new ArrayList<>();
        for (T row : MemoryQuery.page(all, condition)) {
            page.add(DAOSession.copy(row));
        }
        DataList<T> dataList = new DataList<>();
        dataList.setList(page);
        dataList.setTotalCount(all.size());
        return dataList;
    }

    /**
     * The values of the columns in the rows the condition selects: a value a row for one column,
     * else an Object[] a row.
     */
    public List<Object> findInProjection(QueryCondition condition, String... columnNames) throws Exception {
        return MemoryQuery.project(rows(), condition, MemoryQuery.columnsOf(columnNames), true);
    }

    public List<Object> findInProjection(QueryCondition condition, DataColumn[] columns) throws Exception {
        return MemoryQuery.project(rows(), condition, Arrays.asList(columns), true);
    }

    private List<T> rows() {
        List<T> rows = new ArrayList<>();
        for (Object row : session.rows(getEntityClass())) {
            rows.add(getEntityClass().cast(row));
        }
        return rows;
    }

    private List<T> selectStored(QueryCondition condition, boolean page) {
        return MemoryQuery.select(rows(), condition, page);
    }

    private Object idOf(T entity, boolean assign) {
        if (entity instanceof BaseEntity) {
            BaseEntity baseEntity = (BaseEntity) entity;
            if (baseEntity.getId() == null && assign) {
                baseEntity.setId(UUID.randomUUID().toString());
            }
            return baseEntity.getId();
        }
        Object id = MemoryQuery.read(entity, "id");
        if (id == null && assign) {
            MemoryQuery.write(entity, "id", UUID.randomUUID().toString());
            id = MemoryQuery.read(entity, "id");
        }
        return id;
    }
}
