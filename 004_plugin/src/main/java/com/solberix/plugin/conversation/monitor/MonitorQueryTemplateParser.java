/*
 * Turns a monitor query template into a QueryCondition. Each column filter becomes a Restriction,
 * and the optional sort, paging and time range are added on top. Filters on the association
 * columns disambiguation, missingWord and feedback take two routes. Null checks become boolean
 * has-flag restrictions on the main table. Value filters are pulled out by getAssociatedConditions
 * into one QueryCondition per association name, and feedback is mapped onto feedbackType and
 * dislikeType. getAssociatedConditions removes those filters from the template, so calling it
 * before parse keeps them out of the main condition.
 */
package com.solberix.plugin.conversation.monitor;

import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryColumnFilterBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryPaginationBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQuerySortBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTimeRangeBean;
import com.solberix.plugin.conversation.bean.monitor.record.DislikeType;
import com.solberix.plugin.conversation.bean.monitor.record.FeedbackType;
import com.solberix.plugin.conversation.dto.monitor.query.FilterOperatorType;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.GteRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.LikeRestriction;
import com.fr.stable.query.restriction.impl.LteRestriction;
import com.fr.stable.query.restriction.impl.NeqRestriction;
import com.fr.stable.query.restriction.impl.NotInRestriction;
import com.fr.stable.query.restriction.impl.NotRestriction;
import com.fr.stable.query.restriction.impl.OrRestriction;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MonitorQueryTemplateParser {

    /**
     * Association column names, matched case-sensitively by List.contains. They are used both for
     * has-flag null checks and for splitting filters into associated conditions.
     */
    private static final List<String> ASSOCIATION_QUERY_COLUMN_NAME = Arrays.asList(
            "disambiguation", "missingWord", "feedback");

    /**
     * Builds the condition in a fixed order: filters, sort, paging, then time bounds, skipping
     * each section whose bean is null. An IllegalArgumentException from any filter propagates, and
     * no condition is returned.
     */
    public static QueryCondition parse(MonitorQueryTemplateBean queryBean) {
        QueryCondition queryCondition = new QueryConditionImpl();

        List<MonitorQueryColumnFilterBean> filters = queryBean.getFilters();
        if (filters != null) {
            List<Restriction> restrictions = filters.stream().map(MonitorQueryTemplateParser::parseColumnFilter)
                    .collect(Collectors.toList());
            restrictions.forEach(queryCondition::addRestriction);
        }

        MonitorQuerySortBean sort = queryBean.getSort();
        if (sort != null) {
            queryCondition.addSort(sort.getColumnName(), sort.isDesc());
        }

        MonitorQueryPaginationBean pagination = queryBean.getPagination();
        if (pagination != null) {
            // Pages are 1-based: page 3 with pageSize 20 skips (3 - 1) * 20 = 40 rows and takes
            // 20. The cast to long before multiplying keeps the product from overflowing int.
            queryCondition.skip((long) (pagination.getPage() - 1) * pagination.getPageSize());
            queryCondition.count(pagination.getPageSize());
        }

        MonitorQueryTimeRangeBean timeRange = queryBean.getTimeRange();
        // Either bound may be absent. Both together give an inclusive range on the same column,
        // and a start alone gives an open-ended range.
        if (timeRange != null) {
            if (timeRange.getStartTime() != null) {
                queryCondition.addRestriction(new GteRestriction(timeRange.getColumnName(), timeRange.getStartTime()));
            }
            if (timeRange.getEndTime() != null) {
                queryCondition.addRestriction(new LteRestriction(timeRange.getColumnName(), timeRange.getEndTime()));
            }
        }

        return queryCondition;
    }

    /**
     * Maps one filter to a Restriction by its operator. Association columns get special treatment
     * only for IS_NULL and IS_NOT_NULL; any other operator on them falls through to the generic
     * switch with the raw column name.
     */
    public static Restriction parseColumnFilter(MonitorQueryColumnFilterBean queryBean) {
        if (ASSOCIATION_QUERY_COLUMN_NAME.contains(queryBean.getColumnName())) {
            // 比如消歧需要根据has{Disambiguation}来判断是否为空
            if (queryBean.getOperator() == FilterOperatorType.IS_NULL) {
                // For example missingWord with IS_NULL becomes hasMissingWord = false, and with
                // IS_NOT_NULL it becomes hasMissingWord = true.
                return new EqRestriction("has" + StringUtils.capitalize(queryBean.getColumnName()), false);
            }
            if (queryBean.getOperator() == FilterOperatorType.IS_NOT_NULL) {
                return new EqRestriction("has" + StringUtils.capitalize(queryBean.getColumnName()), true);
            }
        }

        switch (queryBean.getOperator()) {
            case EQUALS:
                return new EqRestriction(queryBean.getColumnName(), queryBean.getColumnValue());
            case IN:
                @SuppressWarnings("rawtypes")
                Object columnValue = queryBean.getColumnValue();

                if (columnValue instanceof List) {
                    @SuppressWarnings("rawtypes")
                    List rawList = (List) columnValue;
                    // Copying into a set drops duplicates: a list [a, a, null] becomes {a, null},
                    // which then takes the OR branch below, so rows with a null column also match.
                    Set<String> values = new HashSet<>(rawList);
                    InRestriction inRestriction = new InRestriction(queryBean.getColumnName(), values);
                    if (values.contains(null)) {
                        // sql 的 in 逻辑是不会返回空值的，在这里支持一下传入空值的场景
                        return new OrRestriction(Arrays.asList(inRestriction, new EqRestriction(queryBean.getColumnName(), null)));
                    }
                    return inRestriction;
                } else {
                    // IN accepts only a List value; any other value type is rejected with its
                    // runtime class name in the message.
                    throw new IllegalArgumentException("Invalid column value type for IN operator: "
                            + columnValue.getClass().getName());
                }
            case NOT_IN:
                Object notInValue = queryBean.getColumnValue();

                if (notInValue instanceof List) {
                    List<String> rawList1 = (List<String>) notInValue;
                    Set<String> notInValues = new HashSet<>(rawList1);
                    NotInRestriction notInRestriction = new NotInRestriction(queryBean.getColumnName(), notInValues);
                    // With null among the values the plain NOT IN is returned. Without null, the
                    // OR adds rows whose column is null, so NOT IN [a] matches both non-a values
                    // and nulls.
                    if (notInValues.contains(null)) {
                        return notInRestriction;
                    }
                    // 不为查空情况，则在not in中排除空值的问题sql的 not in 逻辑无法返回空值的问题
                    return new OrRestriction(Arrays.asList(notInRestriction, new EqRestriction(queryBean.getColumnName(), null)));
                } else {
                    throw new IllegalArgumentException("Invalid column value type for NOT IN operator: "
                            + notInValue.getClass().getName());
                }
            case CONTAINS:
                return new LikeRestriction(queryBean.getColumnName(), queryBean.getColumnValue());
            case NOT_CONTAINS:
                // Wraps the same LikeRestriction that CONTAINS builds, so both pass the value
                // exactly as given, with no wildcards added here.
                return new NotRestriction(new LikeRestriction(queryBean.getColumnName(), queryBean.getColumnValue()));
            case NOT_EQUALS:
                return new NeqRestriction(queryBean.getColumnName(), queryBean.getColumnValue());
            case IS_NULL:
                return new EqRestriction(queryBean.getColumnName(), null);
            case IS_NOT_NULL:
                return new NeqRestriction(queryBean.getColumnName(), null);
            default:
                throw new IllegalArgumentException("Unsupported operator type: " + queryBean.getOperator());
        }
    }

    /**
     * 从查询模板中提取关联表的查询条件，并将关联表的过滤条件从原查询模板中移除。
     *
     * @param queryTemplate 原始查询模板，方法执行后该对象的 filters 会被修改（剔除了关联表条件）
     * @return Map<关联表名称, 关联表的 QueryCondition>
     */
    public static Map<String, QueryCondition> getAssociatedConditions(MonitorQueryTemplateBean queryTemplate) {
        // Keyed by the original association column name, so all filters on one column are combined
        // into a single QueryCondition.
        Map<String, QueryCondition> conditions = new HashMap<>();

        if (queryTemplate.getFilters() != null) {
            // Filters are removed through this iterator, so the filters list must support remove;
            // a fixed-size or unmodifiable list throws UnsupportedOperationException.
            Iterator<MonitorQueryColumnFilterBean> iterator = queryTemplate.getFilters().iterator();
            while (iterator.hasNext()) {
                MonitorQueryColumnFilterBean filterBean = iterator.next();
                // Captured before setColumnName below, so the map key stays the association name
                // even after the bean is renamed to word.
                String columnName = filterBean.getColumnName();

                // Null and not-null checks stay in the template so that parse can turn them into
                // has-flag restrictions on the main table.
                if (ASSOCIATION_QUERY_COLUMN_NAME.contains(columnName) && !isNullOperator(filterBean.getOperator())) {
                    if (StringUtils.equals(columnName, "feedback")) {
                        conditions
                                .computeIfAbsent(columnName, (e) -> new QueryConditionImpl())
                                .addRestriction(parseFeedbackFilter(filterBean));
                    } else {
                        // 对于其他关联表，默认认为都有word字段，并且与filter中的相同
                        // 对于特殊的关联表feedback，则区别对待
                        filterBean.setColumnName("word");
                        // For example, disambiguation CONTAINS x is stored under key
                        // disambiguation as a LikeRestriction on column word. The bean is mutated,
                        // but it is removed from the template right after.
                        conditions
                                .computeIfAbsent(columnName, (e) -> new QueryConditionImpl())
                                .addRestriction(parseColumnFilter(filterBean));
                    }
                    // 剔除关联表的条件
                    iterator.remove();
                }
            }
        }
        return conditions;
    }

    private static boolean isNullOperator(FilterOperatorType operatorType) {
        return operatorType == FilterOperatorType.IS_NULL || operatorType == FilterOperatorType.IS_NOT_NULL;
    }


    /**
     * 仅解析FilterOperatorType.EQUALS and FilterOperatorType.IN
     */
    private static Restriction parseFeedbackFilter(MonitorQueryColumnFilterBean queryBean) {
        // Any operator other than EQUALS and IN throws here, so such a feedback filter makes
        // getAssociatedConditions fail.
        switch (queryBean.getOperator()) {
            case EQUALS:
                return parseFeedback((String) queryBean.getColumnValue());
            case IN:
                Object columnValue = queryBean.getColumnValue();

                if (columnValue instanceof List) {
                    Set<String> values = new HashSet<>((List<String>) columnValue);
                    // Without LIKE in the set, every value is treated as a dislike type name and
                    // matched against dislikeType.
                    if (!values.contains(FeedbackType.LIKE.name())) {
                        return new InRestriction("dislikeType", values);
                    }
                    // 由于要查询的是like，因此需要移除like，并且在feedbackType中是like的
                    Set<String> dislikeValue = values.stream().filter(v -> !com.fr.stable.StringUtils.equals(v, FeedbackType.LIKE.name())).collect(Collectors.toSet());
                    // For example, IN [LIKE, X] becomes feedbackType = LIKE OR dislikeType IN {X}.
                    List<Restriction> restrictionList = Arrays.asList(
                            new EqRestriction("feedbackType", FeedbackType.LIKE.name()),
                            new InRestriction("dislikeType", dislikeValue));
                    return new OrRestriction(restrictionList);
                }
                throw new IllegalArgumentException("Invalid column value type for IN operator: "
                        + columnValue.getClass().getName());
        default:
            throw new IllegalArgumentException("Unsupported operator type: " + queryBean.getOperator());
        }
    }

    /**
     * The like value is matched on feedbackType. Any other value must be a DislikeType constant
     * name, because valueOf throws IllegalArgumentException otherwise, and it is then matched with
     * a LikeRestriction on dislikeType.
     */
    private static Restriction parseFeedback(String feedbackValue) {
        // 点赞保存在feedbackType表中
        if (StringUtils.equals(feedbackValue, FeedbackType.LIKE.name())) {
            return new EqRestriction("feedbackType", feedbackValue);
        }
        // 点踩的保存在dislikeType在
        return new LikeRestriction("dislikeType", DislikeType.valueOf(feedbackValue));
    }
}
