/*
 * Normalises subject ids for conversation queries and turns them into display names. An id that
 * starts with "QA_TEMP_" or equals "QA_DATA_CENTER_SUBJECT_ID" counts as a DC subject. DC ids fold
 * to the single id "QA_DATA_CENTER_SUBJECT_ID" and get a fixed display name. All other ids are
 * looked up through one shared FineSubjectService under an admin authority. When a sentence or
 * disambiguation bean needs its id rewritten, a clone is changed and the input is left as it was.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.burger.api.bean.configuration.table.SimplifiedBusinessTableBean;
import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.common.api.service.conf.FineSubjectService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConversationSubjectUtil {
    /**
     * One service instance serves every static lookup in this class.
     */
    private static final FineSubjectService fineSubjectService = new FineSubjectServiceImpl();

    /**
     * Only "QA_TEMP_" ids cause a clone with the unified id. Any other input, including null or a
     * bean whose id is already "QA_DATA_CENTER_SUBJECT_ID", is returned as the same instance, so
     * callers may receive a shared object.
     */
    public static QuerySentence replaceSubjectIdIfNeed(QuerySentence querySentence) {
        if (querySentence != null
                && querySentence.getSubjectId() != null
                && querySentence.getSubjectId().startsWith("QA_TEMP_")) {
            QuerySentence clone = querySentence.clone();
            clone.setSubjectId("QA_DATA_CENTER_SUBJECT_ID");
            return clone;
        } else {
            return querySentence;
        }
    }

    /**
     * Applies the same rule as the QuerySentence overload: only a "QA_TEMP_" id yields a modified
     * clone.
     */
    public static DisambiguationBean replaceSubjectIdIfNeed(DisambiguationBean disambiguationBean) {
        if (disambiguationBean != null
                && disambiguationBean.getSubjectId() != null
                && disambiguationBean.getSubjectId().startsWith("QA_TEMP_")) {
            DisambiguationBean clone = disambiguationBean.clone();
            clone.setSubjectId("QA_DATA_CENTER_SUBJECT_ID");
            return clone;
        } else {
            return disambiguationBean;
        }
    }

    /**
     * 判断是否是统一的DC主题ID
     */
    public static boolean isDCSubjectId(String subjectId) {
        if (StringUtils.isBlank(subjectId)) {
            return false;
        } else {
            // Both "QA_TEMP_42" and "QA_DATA_CENTER_SUBJECT_ID" give true, and a blank id was
            // already rejected above.
            return subjectId.startsWith("QA_TEMP_") ||
                    StringUtils.equals(subjectId, "QA_DATA_CENTER_SUBJECT_ID");
        }
    }

    /**
     * 判断DC打开的自然语言下的两个subjectId是否相同 (因为指标维度存不同的subjectId)
     */
    public static boolean isSameSubject(String subjectId1, String subjectId2) {
        // "QA_TEMP_a" and "QA_TEMP_b" differ as strings, yet they count as the same subject
        // because both are DC ids.
        return StringUtils.equals(subjectId1, subjectId2) ||
                (isDCSubjectId(subjectId1) && isDCSubjectId(subjectId2));
    }

    /**
     * 获取标准化的subjectId，指标维度返回统一的 QA_DATA_CENTER_SUBJECT_ID
     */
    public static String getStandardSubjectId(String subjectId) {
        if (isDCSubjectId(subjectId)) {
            return "QA_DATA_CENTER_SUBJECT_ID";
        } else {
            return subjectId;
        }
    }

    /**
     * 根据标准化的subjectId 获取相应的 subjectName
     */
    public static String getSubjectNameBySubjectId(String subjectId) {
        if (isDCSubjectId(subjectId)) {
            return "指标维度";
        } else {
            // A non-DC id goes through the list lookup, which throws IllegalArgumentException if
            // the service does not know it.
            return getSubjectNamesBySubjectIds(Collections.singletonList(subjectId)).get(0);
        }
    }

    /**
     * 根据标准化后的 subjectId list 构建相应的 subject name list, 用于展示
     */
    public static List<String> getSubjectNamesBySubjectIds(List<String> subjectIds) {
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(subjectIds);
        List<SimpleSubjectBean> subjectInfo = fineSubjectService.getSubjectInfo(subjectIdsRequestBean, UserAuthorityUtil.constructAdminAuthority());
        // Collectors.toMap throws IllegalStateException on two beans with the same id, and
        // NullPointerException on a null name.
        Map<String, String> subjectIdNameMap = subjectInfo.stream()
                .collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));
        // The result keeps the order and length of subjectIds, with one name per input id. An id
        // that is neither found nor a DC id fails the whole call.
        return subjectIds.stream().map(i -> {
            if (subjectIdNameMap.containsKey(i)) {
                return subjectIdNameMap.get(i);
            } else if (isDCSubjectId(i)) {
                return "指标维度";
            } else {
                throw new IllegalArgumentException(String.format("未知subjectI：%s， 无法获取subjectName", i));
            }
        }).collect(Collectors.toList());
    }

    /**
     * 根据标准化后的 subjectId list 构建 subjectId 到 subject name 的映射, 用于展示；无法识别的主题使用"未知主题"
     */
    public static Map<String, String> getSubjectNamesBySubjectIdsWithUnknownSubject(List<String> subjectIds) {
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(subjectIds);
        List<SimpleSubjectBean> subjectInfo = fineSubjectService.getSubjectInfo(subjectIdsRequestBean, UserAuthorityUtil.constructAdminAuthority());
        // Unlike getSubjectNamesBySubjectIds, this never throws for an unknown id. The map from
        // the service is filled in place.
        Map<String, String> subjectIdNameMap = subjectInfo.stream()
                .collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));
        // Every input id ends up as a key. Known ids keep their service name, DC ids get the DC
        // name and the rest get the unknown-subject placeholder. Any extra ids the service
        // returned stay in the map.
        for (String subjectId : subjectIds) {
            if (subjectIdNameMap.containsKey(subjectId)) {
                continue;
            } else if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
                subjectIdNameMap.put(subjectId, "指标维度");
                continue;
            } else {
                subjectIdNameMap.put(subjectId, "未知主题");
                continue;
            }
        }
        return subjectIdNameMap;
    }

    /**
     * Get table name by table id
     */
    public static String getTableName(String subjectId, String tableId) {
        try {
            SubjectItemResponseBean itemsInSubject = fineSubjectService.getItemsInSubject(subjectId,UserAuthorityUtil.constructAdminAuthority());
            // The map is keyed by each available table's name and holds its transfer name, and
            // tableId is looked up among those keys. A missing key gives null, while a
            // FineEngineException from the service gives "".
            Map<String, String> tableIdNameMap = itemsInSubject.getTables().getAvailableTables().stream()
                    .collect(Collectors.toMap(SimplifiedBusinessTableBean::getName, SimplifiedBusinessTableBean::getTransferName));
            return tableIdNameMap.get(tableId);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Get table name by table id failed", e);
            return "";
        }
    }
}
