/*
 * Builds a per-user profile for a conversation session from stored records: chat counts per
 * subject, confirmed distinguishable words, and earlier sentence and word disambiguations. The
 * three repositories are resolved once in the constructor. buildSessionUserProfile drives the
 * flow. It calls getSubjectChatCount, cuts the confirmed words down to one record per word per
 * subject, keeps only those whose field still exists in the given subject schemas, and packs
 * everything into one ConversationSessionUserProfileBean.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.conversation.bean.monitor.record.MonitorConfirmableWordBean;
import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.repository.MonitorConfirmableWordRepo;
import com.solberix.plugin.conversation.repository.SubjectDisambiguationRepo;
import com.solberix.plugin.conversation.repository.SubjectUserCountRepo;
import com.solberix.plugin.conversation.service.UserProfileService;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineUserProfileService implements UserProfileService {

    private final SubjectUserCountRepo subjectUserCountRepo;
    private final SubjectDisambiguationRepo subjectDisambiguationRepo;

    private final MonitorConfirmableWordRepo monitorConfirmableWordRepo;

    /**
     * The repositories are resolved eagerly, so ConversationContext must already hold these beans
     * when this service is constructed.
     */
    public FineUserProfileService() {
        subjectUserCountRepo = ConversationContext.getBean(SubjectUserCountRepo.class);
        subjectDisambiguationRepo = ConversationContext.getBean(SubjectDisambiguationRepo.class);
        this.monitorConfirmableWordRepo = ConversationContext.getBean(MonitorConfirmableWordRepo.class);
    }

    /**
     * 创建会话用户profile
     */
    @Override
    public ConversationSessionUserProfileBean buildSessionUserProfile(String userId, List<String> availableSubjectIds, List<SubjectSchemaBean> subjectSchemaBeanList) {
        // 获取当前用户当前主题的对话数
        List<SubjectUserCountBean> subjectUserCountBeans = this.getSubjectChatCount(userId, availableSubjectIds);

        // 获取该用户在可用主题下已确认的可区分词，按主题分组
        List<MonitorConfirmableWordEntity> monitorConfirmableWordEntities = this.monitorConfirmableWordRepo.getMonitorConfirmableWordRecordsBySubjectIdsAndUserId(availableSubjectIds, userId);
        // Grouping first limits the word de-duplication below to a single subject, so the same
        // word under two subjects survives once per subject.
        Map<String, List<MonitorConfirmableWordEntity>> confirmEntitiesGroupBySubjectId = monitorConfirmableWordEntities.stream().collect(Collectors.groupingBy(MonitorConfirmableWordEntity::getSubjectId));

        // The filter that follows throws a RuntimeException if a record's subject has no entry in
        // subjectSchemaBeanList. It drops, without error, any record whose field name no longer
        // resolves to a table in that subject's schema.
        List<MonitorConfirmableWordEntity> distinctByWordMonitorConfirmableWordEntities = distinctByWordEntities(confirmEntitiesGroupBySubjectId);

        // 只保留字段仍存在于所属主题中的记录
        List<DisambiguationBean> disambiguationBeans = distinctByWordMonitorConfirmableWordEntities.stream()
                .map(monitorConfirmableWordEntity -> MonitorConfirmableWordBean.fromEntity(monitorConfirmableWordEntity).toDisambiguationBean())
                .filter(disambiguationBean ->
                        subjectSchemaBeanList.stream()
                                .filter(subjectSchemaBean -> ConversationSubjectUtil.isSameSubject(subjectSchemaBean.getSubjectId(), disambiguationBean.getSubjectId()))
                                .findFirst()
                                .orElseThrow(() -> new RuntimeException("[FineUserProfileService]subjectId not found when buildSessionUserProfile"))
                                .findTableByFieldName(disambiguationBean.getFieldName())
                                .isPresent())
                .collect(Collectors.toList());

        // 该用户此前消歧过的问句及其对应主题。
        Map<String, String> disambiguatedQuery2SubjectMap = new HashMap<>();
        List<SubjectSentenceDisambiguationBean> sentenceDisambiguationByUserId = this.subjectDisambiguationRepo.findSentenceDisambiguationByUserIdAndSubjectIds(userId, availableSubjectIds);
        for (SubjectSentenceDisambiguationBean subjectSentenceDisambiguationBean : sentenceDisambiguationByUserId) {
            // If the same sentence appears more than once, the later record's subject overwrites
            // the earlier one in the map.
            disambiguatedQuery2SubjectMap.put(subjectSentenceDisambiguationBean.getSentence(), subjectSentenceDisambiguationBean.getSubjectId());
        }
        // 该用户此前消歧过的词。
        List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans = this.subjectDisambiguationRepo.findWordDisambiguationByUserIdAndSubjectIds(userId, availableSubjectIds);

        // Of the lists in the profile, only the confirmed-word list is checked against the
        // schemas; the counts are zero-padded and the word disambiguations are passed through as
        // loaded.
        return new ConversationSessionUserProfileBean(userId, subjectUserCountBeans, disambiguatedQuery2SubjectMap, subjectWordDisambiguationBeans, disambiguationBeans);
    }

    /**
     * 获取该用户在指定主题下的词消歧记录
     */
    @Override
    public List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans(String userId, List<String> subjectIds) {
        // An empty subject list returns before any query, giving an immutable empty list.
        if (CollectionUtils.isEmpty(subjectIds)) {
            return Collections.emptyList();
        }
        List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans = this.subjectDisambiguationRepo.findWordDisambiguationByUserIdAndSubjectIds(userId, subjectIds);
        // An empty repository result is replaced by the same immutable empty list, so callers
        // cannot add to the returned value in that case.
        if (CollectionUtils.isEmpty(subjectWordDisambiguationBeans)) {
            return Collections.emptyList();
        }
        return subjectWordDisambiguationBeans;
    }

    /**
     * 获取当前用户在各主题的聊天次数，没有记录的主题记为0
     */
    @Override
    public List<SubjectUserCountBean> getSubjectChatCount(String userId, List<String> availableSubjectIds) {
        // The repository returns counts only for subjects that have stored records, and the loop
        // pads the rest. Example: available [A, B, C] with a stored count of 5 for A gives A=5,
        // B=0, C=0, with the zero entries appended after the stored ones.
        List<SubjectUserCountBean> subjectUserCountBeans = this.subjectUserCountRepo.findByUserIdAnSubjectIds(userId, availableSubjectIds);
        List<SubjectUserCountBean> newCountBeans = new ArrayList<>();
        // Each check scans all stored records. An id repeated in availableSubjectIds with no
        // stored record adds one zero entry per repetition.
        for (String availableSubjectId : availableSubjectIds) {
            // The flag holds the noneMatch result: it is true when no stored record carries this
            // subject id.
            boolean anyMatch = subjectUserCountBeans.stream().noneMatch(c -> StringUtils.equals(availableSubjectId, c.getSubjectId()));
            if (anyMatch) {
                SubjectUserCountBean countBean = new SubjectUserCountBean();
                countBean.setSubjectId(availableSubjectId);
                countBean.setUserId(userId);
                countBean.setCount(0L);
                newCountBeans.add(countBean);
            }
        }
        // Appends to the list the repository returned and returns that same list, so that list
        // must be mutable.
        subjectUserCountBeans.addAll(newCountBeans);
        return subjectUserCountBeans;
    }

    /**
     * 同一主题内按词去重，相同词保留最后一条。
     */
    @NotNull
    private static List<MonitorConfirmableWordEntity> distinctByWordEntities(Map<String, List<MonitorConfirmableWordEntity>> confirmEntitiesGroupBySubjectId) {
        List<MonitorConfirmableWordEntity> distinctByWordMonitorConfirmableWordEntities = new ArrayList<>();
        for (Map.Entry<String, List<MonitorConfirmableWordEntity>> entry : confirmEntitiesGroupBySubjectId.entrySet()) {
            List<MonitorConfirmableWordEntity> confirmableWordEntities = entry.getValue();
            // A fresh map per subject keeps equal words from different subjects apart.
            Map<String, MonitorConfirmableWordEntity> wordEntityMap = new HashMap<>();
            for (MonitorConfirmableWordEntity confirmableWordEntity : confirmableWordEntities) {
                // put replaces any earlier entity with the same word, so the last one in
                // repository order wins. For example, entities w1, w2, w1' in one subject leave w2
                // and w1'.
                wordEntityMap.put(confirmableWordEntity.getWord(), confirmableWordEntity);
            }
            // values() follows hash order, so neither repository order nor subject order is
            // preserved in the result.
            distinctByWordMonitorConfirmableWordEntities.addAll(wordEntityMap.values());
        }
        return distinctByWordMonitorConfirmableWordEntities;
    }
}
