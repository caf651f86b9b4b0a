/*
 * Gives table-cleaning code generic access to any table: TableCleanBean supplies the DAO class and
 * an optional sort, and each method runs a find, count or remove against that DAO through the
 * conversation DB accessor. Rows come back untyped as List<?>, and each failure is wrapped in a
 * RuntimeException whose message names the operation.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.clean.TableCleanBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.repository.TableCleanTaskRepo;
import com.fr.stable.StringUtils;
import com.fr.stable.query.QueryFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.RestrictionFactory;

import java.util.List;
import java.util.Set;

@AutoBind
public class FineTableCleanTaskRepo implements TableCleanTaskRepo {
    @Override
    public List<?> getTableDataWithLimit(TableCleanBean tableCleanBean, long limit) {
        try {
            QueryCondition queryCondition = QueryFactory.create();
            if (!StringUtils.isEmpty(tableCleanBean.getSortField())) {
                queryCondition.addSort(tableCleanBean.getSortField(), tableCleanBean.isDesc());
            }
            queryCondition.count(limit);
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                return context.getDAO(tableCleanBean.getDaoClass()).find(queryCondition);
            });
        } catch (Exception e) {
            throw new RuntimeException("get table data with limit error", e);
        }
    }

    @Override
    public List<?> getTableDataByIds(TableCleanBean tableCleanBean, String idField, Set<String> ids) {
        try {
            // idField is a column name passed straight into the IN restriction; the condition is
            // built before the callback and captured by the lambda.
            QueryCondition queryCondition = QueryFactory.create().addRestriction(RestrictionFactory.in(idField, ids));
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                return context.getDAO(tableCleanBean.getDaoClass()).find(queryCondition);
            });
        } catch (Exception e) {
            throw new RuntimeException("get table data by ids error", e);
        }
    }

    @Override
    public Long countTableRows(TableCleanBean tableCleanBean) {
        try {
            // An empty condition counts every row in the table. The result is cast to Long, so a
            // DAO count of any other type fails with a ClassCastException.
            QueryCondition queryCondition = new QueryConditionImpl();
            return (Long) ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                return context.getDAO(tableCleanBean.getDaoClass()).count(queryCondition);
            });
        } catch (Exception e) {
            throw new RuntimeException("Count table rows error", e);
        }
    }

    @Override
    public void deleteTableDataByIds(TableCleanBean tableCleanBean, String idField, Set<String> ids) {
        try {
            // Removes every row whose idField value is in ids, all in one DML action.
            QueryCondition condition = QueryFactory.create().addRestriction(RestrictionFactory.in(idField, ids));
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                context.getDAO(tableCleanBean.getDaoClass()).remove(condition);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException("Delete table data by ids error", e);
        }
    }
}
