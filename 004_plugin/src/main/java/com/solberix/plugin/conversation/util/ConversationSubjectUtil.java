/*
 * Resolves subject identifiers to display names and table names, treating any identifier that
 * starts with QA_TEMP_ or equals QA_DATA_CENTER_SUBJECT_ID as the single data-center subject. The
 * replace and standardize methods fold temporary identifiers into that constant. The name lookups
 * answer data-center identifiers with a fixed label and send the rest to one shared subject
 * service, queried with an administrator authority. getTableName reads the tables available in one
 * subject.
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
     * One service instance is created at class load and shared by every lookup below; the class
     * holds no other state.
     */
    private static final FineSubjectService fineSubjectService = new FineSubjectServiceImpl();

    /**
     * When the subject is temporary this returns a clone carrying the data-center identifier, so
     * the caller's sentence is left unchanged. Null sentences and null subject identifiers are
     * passed back as they are.
     */
    public static QuerySentence replaceSubjectIdIfNeed(QuerySentence querySentence) {
        if (querySentence == null || querySentence.getSubjectId() == null) {
            return querySentence;
        }
        if (querySentence.getSubjectId().startsWith("QA_TEMP_")) {
            QuerySentence clone = querySentence.clone();
            clone.setSubjectId("QA_DATA_CENTER_SUBJECT_ID");
            return clone;
        }
        return querySentence;
    }

    /**
     * Same rule as the QuerySentence overload, applied to a disambiguation bean.
     */
    public static DisambiguationBean replaceSubjectIdIfNeed(DisambiguationBean disambiguationBean) {
        if (disambiguationBean == null || disambiguationBean.getSubjectId() == null) {
            return disambiguationBean;
        }
        if (disambiguationBean.getSubjectId().startsWith("QA_TEMP_")) {
            DisambiguationBean clone = disambiguationBean.clone();
            clone.setSubjectId("QA_DATA_CENTER_SUBJECT_ID");
            return clone;
        }
        return disambiguationBean;
    }

    /**
     * Blank or null input is never a data-center identifier, and the check keeps the startsWith
     * call off a null string.
     */
    public static boolean isDCSubjectId(String subjectId) {
        if (StringUtils.isBlank(subjectId)) {
            return false;
        }
        return subjectId.startsWith("QA_TEMP_") ||
                StringUtils.equals(subjectId, "QA_DATA_CENTER_SUBJECT_ID");
    }

    /**
     * For example, QA_TEMP_x maps to QA_DATA_CENTER_SUBJECT_ID, while any other identifier,
     * including null, comes back unchanged.
     */
    public static String getStandardSubjectId(String subjectId) {
        return isDCSubjectId(subjectId) ? "QA_DATA_CENTER_SUBJECT_ID" : subjectId;
    }

    /**
     * Data-center identifiers get the fixed label without a service call. Other identifiers go
     * through the list lookup, so an unknown one throws IllegalArgumentException from there.
     */
    public static String getSubjectNameBySubjectId(String subjectId) {
        if (isDCSubjectId(subjectId)) {
            return "指标维度";
        }
        return getSubjectNamesBySubjectIds(Collections.singletonList(subjectId)).get(0);
    }

    public static List<String> getSubjectNamesBySubjectIds(List<String> subjectIds) {
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(subjectIds);
        List<SimpleSubjectBean> subjectInfo = fineSubjectService.getSubjectInfo(subjectIdsRequestBean,
                UserAuthorityUtil.constructAdminAuthority());
        // Collectors.toMap throws IllegalStateException if the service returns the same identifier
        // twice.
        Map<String, String> subjectIdNameMap = subjectInfo.stream().collect(Collectors.toMap(SimpleSubjectBean::getId,
                SimpleSubjectBean::getName));
        // The result keeps the order and length of subjectIds, giving one name per input including
        // duplicates. An identifier the service does not know gets the fixed label if it is a
        // data-center one; otherwise the whole call fails.
        return subjectIds.stream().map(i -> {
            if (subjectIdNameMap.containsKey(i)) {
                return subjectIdNameMap.get(i);
            } else {
                if (isDCSubjectId(i)) {
                    return "指标维度";
                }
                throw new IllegalArgumentException(String.format("未知subjectI：%s， 无法获取subjectName", i));
            }
        }).collect(Collectors.toList());
    }
    /**
     * Unlike the list version, this never throws for an unknown identifier: it fills in the fixed
     * data-center label or an unknown-subject placeholder. The returned map is keyed by identifier
     * rather than ordered.
     */
    public static Map<String, String> getSubjectNamesBySubjectIdsWithUnknownSubject(List<String> subjectIds) {
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(subjectIds);
        List<SimpleSubjectBean> subjectInfo = fineSubjectService.getSubjectInfo(subjectIdsRequestBean,
                UserAuthorityUtil.constructAdminAuthority());
        Map<String, String> subjectIdNameMap = subjectInfo.stream().collect(Collectors.toMap(SimpleSubjectBean::getId,
                SimpleSubjectBean::getName));
        for (String subjectId : subjectIds) {
            if (subjectIdNameMap.containsKey(subjectId)) {
                continue;
            }
            if (isDCSubjectId(subjectId)) {
                subjectIdNameMap.put(subjectId, "指标维度");
                continue;
            }
            subjectIdNameMap.put(subjectId, "未知主题");
        }
        return subjectIdNameMap;
    }

    public static String getTableName(String subjectId, String tableId) {
        try {
            SubjectItemResponseBean itemsInSubject = fineSubjectService.getItemsInSubject(subjectId,
                    UserAuthorityUtil.constructAdminAuthority());
            // Keys come from getName and values from getTransferName, so tableId is matched
            // against the table name; a miss returns null.
            Map<String, String> tableIdNameMap = itemsInSubject.getTables().getAvailableTables().stream()
                    .collect(Collectors.toMap(SimplifiedBusinessTableBean::getName,
                            SimplifiedBusinessTableBean::getTransferName));
            return tableIdNameMap.get(tableId);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Get table name by table id failed", e);
            throw new RuntimeException(e);
        }
    }
}
