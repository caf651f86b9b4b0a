/*
 * Resolves subject ids used at runtime to standard ids and display names. Two registries, one
 * keyed by runtime prefix and one by stable id, are filled by the static block and the register
 * methods. Both are read through findVirtualSubjectType, which getStandardSubjectId, isSameSubject
 * and the name lookups build on. Data center ids are handled by a separate fixed check. Name and
 * table lookups query FineSubjectService with an admin authority, so their results do not depend
 * on the calling user.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.burger.api.bean.configuration.table.SimplifiedBusinessTableBean;
import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.service.conf.FineSubjectService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.type.WordType;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ConversationSubjectUtil {
    private static final FineSubjectService fineSubjectService = new FineSubjectServiceImpl();
    /**
     * Maps each runtime prefix to its type; when several prefixes match one id,
     * findVirtualSubjectType picks the longest.
     */
    private static final Map<String, VirtualSubjectType> VIRTUAL_SUBJECT_TYPES_BY_PREFIX = new ConcurrentHashMap<>();
    /**
     * Holds only non-identity types, so that a stable id such as DORA_METRIC_SET_SUBJECT_ID is
     * itself recognized as virtual.
     */
    private static final Map<String, VirtualSubjectType> VIRTUAL_SUBJECT_TYPES_BY_STABLE_ID = new ConcurrentHashMap<>();

    static {
        // Ids that start with DORA_METRIC_SET_TEMP_ all resolve to one stable id, while
        // DORA_METRIC_SET_SESSION_ ids are an identity type and keep their own id.
        registerVirtualSubjectType("DORA_METRIC_SET_TEMP_",
                "DORA_METRIC_SET_SUBJECT_ID", "DORA_METRIC_SET_SUBJECT");
        registerIdentityVirtualSubjectType("DORA_METRIC_SET_SESSION_", "DORA_METRIC_SET_SESSION_SUBJECT");
    }

    /**
     * Blank arguments throw IllegalArgumentException. Registering a prefix again replaces its
     * type. If the old type pointed at another stable id, that id's entry is removed only while it
     * still maps to the old object, so a later registration of the same id through another prefix
     * survives.
     */
    public static void registerVirtualSubjectType(String runtimePrefix, String stableSubjectId, String subjectName) {
        if (StringUtils.isBlank(runtimePrefix)
                || StringUtils.isBlank(stableSubjectId)
                || StringUtils.isBlank(subjectName)) {
            throw new IllegalArgumentException("Virtual subject prefix, stable subject ID, and name are required");
        }

        VirtualSubjectType type = new VirtualSubjectType(stableSubjectId, subjectName, false);
        VirtualSubjectType previous = VIRTUAL_SUBJECT_TYPES_BY_PREFIX.put(runtimePrefix, type);
        if (previous != null && !previous.isIdentity() && !StringUtils.equals(previous.getStableSubjectId(), stableSubjectId)) {
            VIRTUAL_SUBJECT_TYPES_BY_STABLE_ID.remove(previous.getStableSubjectId(), previous);
        }
        VIRTUAL_SUBJECT_TYPES_BY_STABLE_ID.put(stableSubjectId, type);
    }

    /**
     * Identity types carry no stable id and never enter the stable-id map. If the prefix held a
     * non-identity type, its stable id stops resolving unless the map now holds another type for
     * it.
     */
    public static void registerIdentityVirtualSubjectType(String runtimePrefix, String subjectName) {
        if (StringUtils.isBlank(runtimePrefix) || StringUtils.isBlank(subjectName)) {
            throw new IllegalArgumentException("Virtual subject prefix and name are required");
        }

        VirtualSubjectType type = new VirtualSubjectType(null, subjectName, true);
        VirtualSubjectType previous = VIRTUAL_SUBJECT_TYPES_BY_PREFIX.put(runtimePrefix, type);
        if (previous != null && !previous.isIdentity()) {
            VIRTUAL_SUBJECT_TYPES_BY_STABLE_ID.remove(previous.getStableSubjectId(), previous);
        }
    }

    /**
     * Returns the input unchanged unless its id has a registered runtime prefix or is a data center
     * id. Otherwise it returns a clone, so the caller's object keeps its runtime id.
     */
    public static QuerySentence replaceSubjectIdIfNeed(QuerySentence querySentence) {
        // && binds tighter than ||, so the input comes back as is when it or its id is null, or
        // when the id is neither runtime virtual nor data center. A stable id like
        // DORA_METRIC_SET_SUBJECT_ID has no registered prefix and also passes through unchanged.
        if (querySentence == null || querySentence.getSubjectId() == null
                || !isRuntimeVirtualSubjectId(querySentence.getSubjectId()) && !isDCSubjectId(querySentence.getSubjectId())) {
            return querySentence;
        }
        QuerySentence clone = querySentence.clone();
        // For a session id such as DORA_METRIC_SET_SESSION_7, the clone keeps the same id, because
        // identity types resolve to themselves.
        clone.setSubjectId(getStandardSubjectId(querySentence.getSubjectId()));
        return clone;
    }

    /**
     * Same rules as the QuerySentence overload: the argument comes back untouched unless its id
     * needs mapping, in which case a clone carries the standard id.
     */
    public static DisambiguationBean replaceSubjectIdIfNeed(DisambiguationBean disambiguationBean) {
        if (disambiguationBean == null || disambiguationBean.getSubjectId() == null
                || !isRuntimeVirtualSubjectId(disambiguationBean.getSubjectId()) && !isDCSubjectId(disambiguationBean.getSubjectId())) {
            return disambiguationBean;
        }
        DisambiguationBean clone = disambiguationBean.clone();
        clone.setSubjectId(getStandardSubjectId(disambiguationBean.getSubjectId()));
        return clone;
    }

    public static boolean isMetricSetSubjectId(String subjectId) {
        if (StringUtils.isBlank(subjectId)) {
            return false;
        }
        // Checks fixed literals rather than the registries, so prefixes added later through
        // registerVirtualSubjectType are not counted here.
        return subjectId.startsWith("DORA_METRIC_SET_TEMP_")
                || subjectId.startsWith("DORA_METRIC_SET_SESSION_")
                || StringUtils.equals(subjectId, "DORA_METRIC_SET_SUBJECT_ID");
    }

    public static boolean isVirtualSubjectId(String subjectId) {
        // True for stable ids as well as prefixed ids, unlike isRuntimeVirtualSubjectId, which
        // checks only prefixes; blank ids give false.
        return findVirtualSubjectType(subjectId).isPresent();
    }

    public static boolean isRuntimeVirtualSubjectId(String subjectId) {
        if (StringUtils.isBlank(subjectId)) {
            return false;
        }
        return VIRTUAL_SUBJECT_TYPES_BY_PREFIX.keySet().stream().anyMatch(prefix -> subjectId.startsWith(prefix));
    }

    public static boolean isGlobalSubjectId(String subjectId) {
        return StringUtils.equals(subjectId, "GLOBAL_ALIASE_SUBJECT_ID");
    }

    /**
     * 判断是否是统一的DC主题ID
     */
    public static boolean isDCSubjectId(String subjectId) {
        if (StringUtils.isBlank(subjectId)) {
            return false;
        } else {
            return subjectId.startsWith("QA_TEMP_") ||
                    StringUtils.equals(subjectId, "QA_DATA_CENTER_SUBJECT_ID");
        }
    }

    public static boolean isSameSubject(String subjectId1, String subjectId2) {
        // Two nulls count as equal through StringUtils.equals. Otherwise both ids must be virtual
        // with the same standard id: DORA_METRIC_SET_TEMP_1 and DORA_METRIC_SET_TEMP_2 both give
        // DORA_METRIC_SET_SUBJECT_ID and match, while two different session ids resolve to
        // themselves and do not match.
        return StringUtils.equals(subjectId1, subjectId2)
                || (isVirtualSubjectId(subjectId1) && isVirtualSubjectId(subjectId2)
                && StringUtils.equals(getStandardSubjectId(subjectId1), getStandardSubjectId(subjectId2)));
    }

    /**
     * A data center id (QA_TEMP_...) gives the single data center id. Other ids that are blank or
     * not virtual come back as given.
     */
    public static String getStandardSubjectId(String subjectId) {
        if (isDCSubjectId(subjectId)) {
            return "QA_DATA_CENTER_SUBJECT_ID";
        }
        // Example: DORA_METRIC_SET_TEMP_42 resolves to DORA_METRIC_SET_SUBJECT_ID, while
        // DORA_METRIC_SET_SESSION_42 comes back unchanged because its type is identity.
        return findVirtualSubjectType(subjectId)
                .map(type -> type.resolveSubjectId(subjectId))
                .orElse(subjectId);
    }

    public static List<String> getStandardSubjectIds(List<String> subjectIds) {
        if (subjectIds == null) {
            return Collections.emptyList();
        }
        // Blank ids are dropped, and duplicates left after mapping are removed in first-seen
        // order: [DORA_METRIC_SET_TEMP_1, "", DORA_METRIC_SET_TEMP_2, X] gives
        // [DORA_METRIC_SET_SUBJECT_ID, X]. A null list gives an empty immutable list.
        return subjectIds.stream()
                .filter(subjectId -> !StringUtils.isBlank(subjectId))
                .map(ConversationSubjectUtil::getStandardSubjectId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 获取编辑session的subjectId
     * @param subjectId
     * @return
     */
    public static String getEditSessionSubjectId(String subjectId) {
        if (isRuntimeVirtualSubjectId(subjectId)) {
            // Keeps only the text after the last underscore: DORA_METRIC_SET_SESSION_abc gives
            // abc, and DORA_METRIC_SET_TEMP_a_b gives b. Ids without a registered prefix, null
            // included, come back unchanged.
            return subjectId.substring(subjectId.lastIndexOf("_") + 1);
        }
        return subjectId;
    }

    public static String getSubjectNameBySubjectId(String subjectId) {
        Optional<VirtualSubjectType> virtualSubjectType = findVirtualSubjectType(subjectId);
        // Virtual ids are answered from the registry with no service call; any other id goes
        // through the list lookup, which throws for an id that nothing can name.
        if (virtualSubjectType.isPresent()) {
            return virtualSubjectType.get().getSubjectName();
        }
        return getSubjectNamesBySubjectIds(Collections.singletonList(subjectId)).get(0);
    }

    /**
     * The result follows the input order. An id unknown to the service falls back to its virtual
     * name, then to the data center's name, then to the dashboard id; any other id throws
     * IllegalArgumentException. If the service
     * returns duplicate ids, toMap throws IllegalStateException.
     */
    public static List<String> getSubjectNamesBySubjectIds(List<String> subjectIds) {
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(subjectIds);
        List<SimpleSubjectBean> subjectInfo = fineSubjectService.getSubjectInfo(subjectIdsRequestBean, UserAuthorityUtil.constructAdminAuthority());
        // A subject returned with a null name makes toMap throw NullPointerException.
        Map<String, String> subjectIdNameMap = subjectInfo.stream().collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));
        return subjectIds.stream().map(i -> {
            // A name from the service wins over every fallback, virtual ids included.
            if (subjectIdNameMap.containsKey(i)) {
                return subjectIdNameMap.get(i);
            } else if (findVirtualSubjectType(i).isPresent()) {
                return findVirtualSubjectType(i).get().getSubjectName();
            } else if (isDCSubjectId(i)) {
                // 数据中心的subjectId取国际化的数据中心名称
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DCSubject");
            } else if ("CHAT_DASHBOARD_SUBJECT_ID".equals(i)) {
                // This fixed text is returned as is, while the map variant below takes the
                // dashboard name from the international provider.
                return "仪表板资产";
            } else {
                throw new IllegalArgumentException(String.format("未知subjectI：%s， 无法获取subjectName", i));
            }
        }).collect(Collectors.toList());

    }

    /**
     * 根据subjectIds获取subjectNames，如果在分析主题中无法获取到，则返回未知主题
     * @param subjectIds
     * @return
     */
    public static Map<String, String> getSubjectNamesBySubjectIdsWithUnknownSubject(List<String> subjectIds) {
        // Each input id gets an entry, so unlike getSubjectNamesBySubjectIds no id throws; the
        // result is keyed by id and carries no order.
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(subjectIds);
        List<SimpleSubjectBean> subjectInfo = fineSubjectService.getSubjectInfo(subjectIdsRequestBean, UserAuthorityUtil.constructAdminAuthority());
        Map<String, String> subjectIdNameMap = subjectInfo.stream().collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));
        for (String subjectId : subjectIds) {
            if (subjectIdNameMap.containsKey(subjectId)) {
                continue;
            } else if (findVirtualSubjectType(subjectId).isPresent()) {
                subjectIdNameMap.put(subjectId, findVirtualSubjectType(subjectId).get().getSubjectName());
            } else if (isDCSubjectId(subjectId)) {
                subjectIdNameMap.put(subjectId, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DCSubject"));
            } else if ("CHAT_DASHBOARD_SUBJECT_ID".equals(subjectId)) {
                subjectIdNameMap.put(subjectId, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Dashboard_Asset"));
            } else {
                subjectIdNameMap.put(subjectId, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Unknown_Subject"));
            }
        }
        // The extra null key lets callers look up a missing subject id and still get the
        // unknown-subject text.
        subjectIdNameMap.put(null, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Unknown_Subject"));
        return subjectIdNameMap;
    }

    /**
     * Blank ids find nothing. An exact stable-id match is tried first; otherwise the longest
     * matching prefix wins, so with prefixes A_ and A_B_ the id A_B_1 takes the type registered
     * for A_B_.
     */
    private static Optional<VirtualSubjectType> findVirtualSubjectType(String subjectId) {
        if (StringUtils.isBlank(subjectId)) {
            return Optional.empty();
        }

        VirtualSubjectType stableType = VIRTUAL_SUBJECT_TYPES_BY_STABLE_ID.get(subjectId);
        if (stableType != null) {
            return Optional.of(stableType);
        }

        return VIRTUAL_SUBJECT_TYPES_BY_PREFIX.entrySet().stream()
                .filter(entry -> subjectId.startsWith(entry.getKey()))
                .max(Comparator.comparingInt(entry -> entry.getKey().length()))
                .map(Map.Entry::getValue);
    }

    /**
     * One registered kind of virtual subject: identity types map each runtime id to itself and
     * have no stable id, and the others map every runtime id to stableSubjectId.
     */
    private static class VirtualSubjectType {
        private final String stableSubjectId;
        private final String subjectName;
        private final boolean identity;

        private VirtualSubjectType(String stableSubjectId, String subjectName, boolean identity) {
            this.stableSubjectId = stableSubjectId;
            this.subjectName = subjectName;
            this.identity = identity;
        }

        private String getStableSubjectId() {
            return stableSubjectId;
        }

        private String getSubjectName() {
            return subjectName;
        }

        private boolean isIdentity() {
            return identity;
        }

        private String resolveSubjectId(String runtimeSubjectId) {
            return identity ? runtimeSubjectId : stableSubjectId;
        }
    }


    /**
     * Dimension, Metric and Date map to DIMENSION, METRIC and DATE_DIMENSION. A null field type
     * gives UNK, and any other field type gives null, so callers must allow for null.
     */
    public static WordType getWordType(TableFieldDataBean fieldDataBean) {
        FieldType fieldType = fieldDataBean.getFieldType();
        if (fieldType == null) {
            return WordType.UNK;
        }
        if (fieldType.equals(FieldType.Dimension)) {
            return WordType.DIMENSION;
        } else if (fieldType.equals(FieldType.Metric)) {
            return WordType.METRIC;
        } else if (fieldType.equals(FieldType.Date)) {
            return WordType.DATE_DIMENSION;
        }
        return null;
    }

    public static String getTableName(String subjectId, String tableId) {
        try {
            SubjectItemResponseBean itemsInSubject = fineSubjectService.getItemsInSubject(subjectId, UserAuthorityUtil.constructAdminAuthority());
            // Keys are the tables' getName values and values are their getTransferName, so tableId
            // is matched against getName. Duplicate names make toMap throw IllegalStateException,
            // which the catch does not handle; an absent tableId gives null.
            Map<String, String> tableIdNameMap = itemsInSubject.getTables().getAvailableTables().stream()
                    .collect(Collectors.toMap(SimplifiedBusinessTableBean::getName, SimplifiedBusinessTableBean::getTransferName));
            return tableIdNameMap.get(tableId);
        } catch (FineEngineException e) {
            // Only a FineEngineException from the service is logged, after which the method
            // returns an empty string.
            FineLoggerFactory.getLogger().error("Get table name by table id failed", e);
        }
        return "";
    }
}
