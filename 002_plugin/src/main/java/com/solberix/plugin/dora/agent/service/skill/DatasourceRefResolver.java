/*
 * Turns a list of datasource ids into references for the skill layer, keeping only nodes of a
 * supported type. Each id is looked up first in a shared process-wide cache; on a miss it is
 * fetched from the data center service. The node is then mapped to a reference carrying a display
 * label, an overview and the reader skill to use. Results keep the input order, minus ids that are
 * empty, not found, of an unsupported type, or whose lookup threw.
 */
package com.solberix.plugin.dora.agent.service.skill;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.DatasourceRef;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 数据源引用解析器。
 * 接收数据源 ID 列表，调用 DataCenterService.getById 获取完整 NodeBean，
 * 转换为 DatasourceRef DTO。单个数据源解析失败记录日志并跳过，Caffeine 本地缓存，TTL 10 分钟。
 */
public final class DatasourceRefResolver {

    private static final long CACHE_TTL_MINUTES = 10;
    private static final long CACHE_MAX_SIZE = 1000;

    /** 支持动态提示词摘要与后续 reader 跳转 Skill 的数据源类型。 */
    private enum SupportedType {

        /**
         * Each entry ties a node type name to a display label and the reader skill name. Three of
         * the four types share the same reader skill.
         */
        SUBJECT(NodeType.SUBJECT, "\u5206\u6790\u4e3b\u9898", "subject-data-query"),
        DASHBOARD(NodeType.DASHBOARD, "\u4eea\u8868\u677f", "dashboard-search"),
        METRIC_SET(NodeType.METRIC_SET, "\u6a21\u578b\u6307\u6807\u96c6", "subject-data-query"),
        BI_CATALOG_TABLE(NodeType.BI_CATALOG_TABLE, "BI\u6570\u636e\u76ee\u5f55\u8868", "subject-data-query");

        private final String nodeType;
        private final String label;
        private final String readerSkill;

        SupportedType(NodeType type, String label, String readerSkill) {
            this.nodeType = type.name();
            this.label = label;
            this.readerSkill = readerSkill;
        }

        /**
         * Matches on the exact NodeType name. A null or unlisted node type gives null, and
         * resolveOne then skips the node.
         */
        static SupportedType of(String nodeType) {
            for (SupportedType t : values()) {
                if (t.nodeType.equals(nodeType)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * The static cache is shared by all callers. Entries expire ten minutes after being written,
     * and the cache holds at most 1000 ids.
     */
    private static final Cache<String, DatasourceRef> REF_CACHE = Caffeine.newBuilder()
            .maximumSize(CACHE_MAX_SIZE)
            .expireAfterWrite(CACHE_TTL_MINUTES, TimeUnit.MINUTES)
            .build();

    private DatasourceRefResolver() {
    }

    /**
     * 解析数据源 ID 列表，返回对应的 DatasourceRef 列表。
     * 未解析到有效概览信息的数据源不写入缓存。
     *
     * @param datasourceIds 数据源 ID 列表
     * @return DatasourceRef 列表，空列表表示无可展示数据源
     */
    public static List<DatasourceRef> resolve(List<String> datasourceIds) {
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return new ArrayList<>();
        }

        List<DatasourceRef> refs = new ArrayList<>();
        for (String id : datasourceIds) {
            if (StringUtils.isEmpty(id)) {
                continue;
            }

            // Ids are used as cache keys exactly as given, without trimming. A duplicate id in the
            // list yields the same reference twice.
            DatasourceRef cached = REF_CACHE.getIfPresent(id);
            if (cached != null) {
                refs.add(cached);
                continue;
            }

            DatasourceRef resolved = resolveOne(id);
            if (resolved == null) {
                continue;
            }
            // Only references with a non-empty overview are cached. A reference without one is
            // still returned, but it is fetched again on every call until an overview appears.
            if (StringUtils.isNotEmpty(resolved.getOverview())) {
                REF_CACHE.put(id, resolved);
            }
            refs.add(resolved);
        }
        return refs;
    }

    private static DatasourceRef resolveOne(String id) {
        try {
            // The service bean is fetched from the context on each lookup. A null node means the
            // id is unknown and is skipped.
            DataCenterNodeBean nodeBean = ConversationContext.getBean(DataCenterService.class).getById(id);
            if (nodeBean == null) {
                return null;
            }

            SupportedType type = SupportedType.of(nodeBean.getNodeType());
            if (type == null) {
                return null;
            }

            return DatasourceRef.builder()
                    .id(id)
                    .name(nodeBean.getNodeName())
                    .nodeType(nodeBean.getNodeType())
                    .label(type.label)
                    .overview(DatasourceOverviewBuilder.build(nodeBean))
                    .readerSkill(type.readerSkill)
                    .build();
        } catch (Exception e) {
            // Any failure for one id is logged and turned into null. Other ids still resolve, and
            // nothing is cached, so the id is retried on the next call.
            FineLoggerFactory.getLogger().error(
                    "[DatasourceRefResolver] Failed to resolve datasource ref, id={}", id, e);
            return null;
        }
    }

    /**
     * 清除缓存。
     */
    static void clearCache() {
        REF_CACHE.invalidateAll();
    }
}
