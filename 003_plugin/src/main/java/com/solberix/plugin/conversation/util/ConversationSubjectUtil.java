/*
 * Normalizes and names conversation subject ids. Any id starting with "QA_TEMP_" counts as the
 * same data-center subject as "QA_DATA_CENTER_SUBJECT_ID", so the replace, compare and standardize
 * methods all go through isDCSubjectId. Names come from the shared subject service, queried with
 * admin authority. Localized or fixed text fills in for data-center and dashboard ids. The class
 * also maps a field's type to a word type and looks up a table's transfer name within a subject.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConversationSubjectUtil {

    /**
     * One service instance is shared by every static lookup here, and each call passes admin
     * authority rather than the caller's.
     */
    private static final FineSubjectService fineSubjectService = new FineSubjectServiceImpl();

    public static QuerySentence replaceSubjectIdIfNeed(QuerySentence querySentence) {
        // Null input or a null subject id is returned unchanged.
        if (querySentence == null || querySentence.getSubjectId() == null) {
            return querySentence;
        }

        // A temporary data-center id is rewritten on a clone, so the caller's sentence keeps its
        // own id; for example, "QA_TEMP_42" becomes "QA_DATA_CENTER_SUBJECT_ID" only in the
        // returned copy.
        if (querySentence.getSubjectId().startsWith("QA_TEMP_")) {
            QuerySentence clone = querySentence.clone();
            clone.setSubjectId("QA_DATA_CENTER_SUBJECT_ID");
            return clone;
        } else {
            return querySentence;
        }
    }

    public static DisambiguationBean replaceSubjectIdIfNeed(DisambiguationBean disambiguationBean) {
        if (disambiguationBean == null || disambiguationBean.getSubjectId() == null) {
            return disambiguationBean;
        }

        // Same rule as the sentence overload: only ids with the "QA_TEMP_" prefix are rewritten,
        // and the change is made on a clone rather than in place.
        if (disambiguationBean.getSubjectId().startsWith("QA_TEMP_")) {
            DisambiguationBean clone = disambiguationBean.clone();
            clone.setSubjectId("QA_DATA_CENTER_SUBJECT_ID");
            return clone;
        } else {
            return disambiguationBean;
        }
    }


    public static boolean isDCSubjectId(String subjectId) {
        // Null, empty or whitespace-only ids are never data-center ids.
        if (StringUtils.isBlank(subjectId)) {
            return false;
        }

        return subjectId.startsWith("QA_TEMP_") || StringUtils.equals(subjectId, "QA_DATA_CENTER_SUBJECT_ID");
    }

    public static boolean isGlobalSubjectId(String subjectId) {
        return StringUtils.equals(subjectId, "GLOBAL_ALIASE_SUBJECT_ID");
    }

    public static boolean isSameSubject(String subjectId1, String subjectId2) {
        // Equal ids match, and so do any two data-center ids, such as "QA_TEMP_1" and "QA_TEMP_2".
        return StringUtils.equals(subjectId1, subjectId2) ||
                (isDCSubjectId(subjectId1) && isDCSubjectId(subjectId2));
    }

    public static String getStandardSubjectId(String subjectId) {
        // Every data-center form collapses to the canonical id, while any other id is returned as
        // given.
        return isDCSubjectId(subjectId) ? "QA_DATA_CENTER_SUBJECT_ID" : subjectId;
    }

    /**
     * 根据subjectId获取subjectName
     * 数据中心的subjectId取国际化的数据中心名称
     */
    public static String getSubjectNameBySubjectId(String subjectId) {
        if (isDCSubjectId(subjectId)) {
            return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DCSubject");
        } else {
            // Ids that are not data-center ids go through the list lookup, so an id unknown to
            // both the service and the fallbacks raises IllegalArgumentException.
            return getSubjectNamesBySubjectIds(Collections.singletonList(subjectId)).get(0);
        }
    }

    public static List<String> getSubjectNamesBySubjectIds(List<String> subjectIds) {
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(subjectIds);

        // Names are fetched in one call with admin authority; toMap throws IllegalStateException
        // if the service returns the same id twice.
        List<SimpleSubjectBean> subjectInfo = fineSubjectService.getSubjectInfo(subjectIdsRequestBean, UserAuthorityUtil.constructAdminAuthority());


        Map<String, String> subjectIdNameMap = subjectInfo.stream().collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));


        // The mapping runs over the input list, not the service result, so the output keeps the
        // input's order and length, and a service name wins over the fallbacks below.
        return subjectIds.stream().map(i -> {
            if (subjectIdNameMap.containsKey(i)) {
                return subjectIdNameMap.get(i);
            }

            if (isDCSubjectId(i)) {
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DCSubject");
            } else if ("CHAT_DASHBOARD_SUBJECT_ID".equals(i)) {
                return "仪表板资产";
            } else {
                // Unlike the map variant, an unrecognized id fails the whole call.
                throw new IllegalArgumentException(String.format("未知subjectI：%s， 无法获取subjectName", i));
            }
        }).collect(Collectors.toList());
    }

    public static Map<String, String> getSubjectNamesBySubjectIdsWithUnknownSubject(List<String> subjectIds) {

        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(subjectIds);

        List<SimpleSubjectBean> subjectInfo = fineSubjectService.getSubjectInfo(subjectIdsRequestBean, UserAuthorityUtil.constructAdminAuthority());


        Map<String, String> subjectIdNameMap = subjectInfo.stream().collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));

        for (String subjectId : subjectIds) {

            // Ids the service named keep their names, and the rest get localized data-center,
            // dashboard or unknown-subject text, so every input id ends up with an entry.
            if (subjectIdNameMap.containsKey(subjectId)) {
                // 已有名称，保持不变
            } else if (isDCSubjectId(subjectId)) {
                subjectIdNameMap.put(subjectId, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DCSubject"));
            } else if ("CHAT_DASHBOARD_SUBJECT_ID".equals(subjectId)) {
                subjectIdNameMap.put(subjectId, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Dashboard_Asset"));
            } else {
                subjectIdNameMap.put(subjectId, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Unknown_Subject"));
            }
        }
        // An entry under the null key makes a lookup with a null subject id also return the
        // unknown-subject text.
        subjectIdNameMap.put(null, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Unknown_Subject"));

        return subjectIdNameMap;
    }

    public static WordType getWordType(TableFieldDataBean fieldDataBean) {
        FieldType fieldType = fieldDataBean.getFieldType();
        // A field with no type maps to UNK, while a type other than the three handled below yields
        // null.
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
            // The available tables are keyed by name with the transfer name as value, so tableId
            // must match a table's name, and no match returns null.
            Map<String, String> tableIdNameMap = itemsInSubject.getTables().getAvailableTables()
                    .stream()
                    .collect(Collectors.toMap(SimplifiedBusinessTableBean::getName, SimplifiedBusinessTableBean::getTransferName));
            return tableIdNameMap.get(tableId);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Get table name by table id failed", e);
        }

        return "";
    }

}
