/*
 * Resolves datasource ids into DatasourceRef records by loading each node from DataCenterService
 * and keeping only subject and dashboard nodes. Each kept node gets a label, a reader skill id and
 * an overview from DatasourceOverviewBuilder. Results go into a shared Caffeine cache bounded to
 * 1000 entries that expire 10 minutes after being written. Ids that are empty, missing,
 * unsupported or fail to resolve are left out of the returned list, so it can be shorter than the
 * input.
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
 * 解析 datasourceIds 为 {@link DatasourceRef}（id/name/label/nodeType/overview/readerSkill）。
 *
 * @see DatasourceRef
 * @see DatasourceOverviewBuilder
 */
public final class DatasourceRefResolver {

    private static final long CACHE_TTL_MINUTES = 10;
    private static final long CACHE_MAX_SIZE = 1000;

    /**
     * 数据源节点类型与展示/读取元数据的对应关系。
     */
    private enum SupportedType {
        /**
         * Each constant ties a node type to a display label and the id of the skill that reads
         * that kind of source; both reader ids also appear in FineAIAvailableSkillCatalog's
         * included list.
         */
        SUBJECT(NodeType.SUBJECT, "\u5206\u6790\u4e3b\u9898", "subject-data-query"),
        DASHBOARD(NodeType.DASHBOARD, "\u4eea\u8868\u677f", "dashboard-search");

        private final String nodeType;
        private final String label;
        private final String readerSkill;

        SupportedType(NodeType nodeType, String label, String readerSkill) {
            this.nodeType = nodeType.name();
            this.label = label;
            this.readerSkill = readerSkill;
        }

        /**
         * Linear lookup by node type name; a null or unrecognized type gives null, which
         * resolveOne treats as unsupported.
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
     * 缓存数据源节点解析结果，仅缓存带概览信息的结果。
     */
    private static final Cache<String, DatasourceRef> REF_CACHE = Caffeine.newBuilder()
            .maximumSize(CACHE_MAX_SIZE)
            .expireAfterWrite(CACHE_TTL_MINUTES, TimeUnit.MINUTES)
            .build();

    private DatasourceRefResolver() {
    }

    /**
     * 为一组 datasourceId 补全名称/类型/概览信息。
     */
    public static List<DatasourceRef> resolve(List<String> datasourceIds) {
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<DatasourceRef> refs = new ArrayList<>();
        // Input order is kept, and duplicate ids produce duplicate entries.
        for (String id : datasourceIds) {
            if (StringUtils.isEmpty(id)) {
                continue;
            }
            // A cache hit skips the node lookup entirely, so a renamed node can show its old name
            // for up to 10 minutes.
            DatasourceRef cached = REF_CACHE.getIfPresent(id);
            if (cached != null) {
                refs.add(cached);
                continue;
            }
            DatasourceRef ref = resolveOne(id);
            if (ref == null) {
                continue;
            }
            // Refs without an overview are not cached, so they are looked up again on every call,
            // which retries a failed or empty overview next time.
            if (StringUtils.isNotEmpty(ref.getOverview())) {
                REF_CACHE.put(id, ref);
            }
            refs.add(ref);
        }
        return refs;
    }

    /**
     * 解析单数据源 id，返回 null 表示节点不存在、类型不受支持或解析失败，调用方应跳过。
     */
    private static DatasourceRef resolveOne(String id) {
        try {
            DataCenterService nodeService = ConversationContext.getBean(DataCenterService.class);
            DataCenterNodeBean node = nodeService.getById(id);
            if (node == null) {
                return null;
            }
            SupportedType type = SupportedType.of(node.getNodeType());
            if (type == null) {
                return null;
            }
            return DatasourceRef.builder()
                    .id(id)
                    .name(node.getNodeName())
                    .nodeType(node.getNodeType())
                    .label(type.label)
                    .overview(DatasourceOverviewBuilder.build(node))
                    .readerSkill(type.readerSkill)
                    .build();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DatasourceRefResolver] Failed to resolve datasource ref, id={}", id, e);
            return null;
        }
    }

    /**
     * Package-private; drops every cached ref.
     */
    static void clearCache() {
        REF_CACHE.invalidateAll();
    }
}
