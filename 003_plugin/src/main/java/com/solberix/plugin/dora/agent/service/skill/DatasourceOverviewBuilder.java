/*
 * Builds a short overview for a data-center node. Subject nodes are summarized from their stored
 * schema as table and field counts plus table names. Dashboard nodes are summarized from the chart
 * metadata under their entry id. Any other type, missing data or empty result gives null, never an
 * empty string. build turns any exception from the lookups into a logged warning and a null
 * result.
 */
package com.solberix.plugin.dora.agent.service.skill;

import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.service.DashboardMetaService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 构建数据源概览文本。
 * <ul>
 *   <li>分析主题：N表/M字段 + 前K张表名</li>
 *   <li>仪表板：N图表 + 前K个图表名</li>
 *   <li>其它类型返回 null</li>
 * </ul>
 */
public final class DatasourceOverviewBuilder {

    /**
     * Caps on listed names: appendNames shows at most five and adds an ellipsis when more exist.
     */
    private static final int SUBJECT_TABLE_NAMES = 5;
    private static final int DASHBOARD_CHART_NAMES = 5;

    private DatasourceOverviewBuilder() {
    }

    public static String build(DataCenterNodeBean nodeBean) {
        if (nodeBean == null) {
            return null;
        }
        try {
            String nodeType = nodeBean.getNodeType();
            // Types are compared by enum name, so a null or unknown node type falls through to
            // null.
            if (NodeType.SUBJECT.name().equals(nodeType)) {
                return buildSubjectOverview(nodeBean.getSourceId());
            }
            if (NodeType.DASHBOARD.name().equals(nodeType)) {
                return buildDashboardOverview(nodeBean.getEntryId());
            }
            return null;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("[DatasourceOverviewBuilder] build overview failed, id={}", nodeBean.getId(), e);
            return null;
        }
    }

    private static String buildSubjectOverview(String subjectId) {
        if (StringUtils.isEmpty(subjectId)) {
            return null;
        }
        SchemaPersistence persistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
        Optional<SubjectSchemaBean> opt = persistence.get(subjectId);
        if (!opt.isPresent() || opt.get().getModels() == null) {
            return null;
        }
        // Flattens the tables of all models, dropping null models, null table lists, null tables
        // and any table named public_fields, which therefore counts toward neither the totals nor
        // the names.
        List<TableSchemaBean> tables = opt.get().getModels().stream()
                .filter(m -> m != null && m.getTables() != null)
                .flatMap(m -> m.getTables().stream())
                .filter(Objects::nonNull)
                .filter(t -> !"public_fields".equals(t.getTableName()))
                .collect(Collectors.toList());
        if (tables.isEmpty()) {
            return null;
        }
        long tableCount = tables.size();
        // A null field list counts as zero; for example, tables A with 3 fields, B with null and C
        // with 4 give 3表/7字段：A、B、C.
        int fieldCount = tables.stream()
                .mapToInt(t -> t.getFields() == null ? 0 : t.getFields().size())
                .sum();
        // Blank names are left out of the listing, but the table is still counted.
        List<String> tableNames = tables.stream()
                .map(TableSchemaBean::getTableName)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());

        StringBuilder sb = new StringBuilder();
        // The list is non-empty here, so the table count is always written, and the slash appears
        // only when at least one field exists.
        if (tableCount > 0) {
            sb.append(tableCount).append("表");
        }
        if (fieldCount > 0) {
            if (sb.length() > 0) {
                sb.append("/");
            }
            sb.append(fieldCount).append("字段");
        }
        appendNames(sb, tableNames, SUBJECT_TABLE_NAMES);
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String buildDashboardOverview(String entryId) {
        if (StringUtils.isEmpty(entryId)) {
            return null;
        }
        DashboardMetaService metaService = ConversationContext.getBean(DashboardMetaService.class);
        // A missing metadata service bean gives null rather than an exception.
        if (metaService == null) {
            return null;
        }
        List<SubjectResourceMetaInfo> metas = metaService.getMetaInfoListByEntryId(entryId);
        if (metas == null || metas.isEmpty()) {
            return null;
        }
        int chartCount = 0;
        List<String> names = new ArrayList<>();
        for (SubjectResourceMetaInfo meta : metas) {
            if (meta == null || meta.getChartWidgetInfos() == null) {
                continue;
            }
            for (ChartWidgetMetaInfo chart : meta.getChartWidgetInfos()) {
                if (chart == null) {
                    continue;
                }
                // Every non-null chart is counted even when unnamed, so the count can exceed the
                // number of listed names.
                chartCount++;
                if (StringUtils.isNotEmpty(chart.getName())) {
                    names.add(chart.getName());
                }
            }
        }
        // Metas that hold no charts still produce null.
        if (chartCount == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(chartCount).append("图表");
        appendNames(sb, names, DASHBOARD_CHART_NAMES);
        return sb.toString();
    }

    /**
     * Joins up to max names with 、, adds a full-width colon before them only if text already
     * precedes them, then an ellipsis if names were cut. For example, seven names with max 5 list
     * the first five and "…". An empty list appends nothing.
     */
    private static void appendNames(StringBuilder sb, List<String> names, int max) {
        if (names.isEmpty()) {
            return;
        }
        List<String> shown = names.size() > max ? names.subList(0, max) : names;
        if (sb.length() > 0) {
            sb.append("：");
        }
        sb.append(String.join("、", shown));
        if (names.size() > shown.size()) {
            sb.append("…");
        }
    }
}
