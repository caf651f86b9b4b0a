/*
 * Serves a user's disambiguation preferences: the subjects they may see, a paged list of users
 * they manage, saved word-confirmation and sentence-disambiguation records, and table or subject
 * schemas trimmed to their authority. Every collaborator is pulled once from ConversationContext
 * into a final field when the instance is built. Record reads are submitted to a reader thread
 * pool, and the calling thread blocks on them with a timeout. Saves are handed to a writer pool
 * without waiting, while deletes run on the calling thread. Access to a non-DC subject's table
 * schema is decided by the union of the user's authorized preloaded subjects and the subjects
 * holding their non-empty confirmation records.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.monitor.record.MonitorConfirmableWordBean;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dc.DCPackageService;
import com.solberix.plugin.conversation.dto.ConfigSubjectDTO;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;
import com.solberix.plugin.conversation.dto.preference.SubjectDisambiguationDTO;
import com.solberix.plugin.conversation.dto.user.UserDTO;
import com.solberix.plugin.conversation.dto.user.UserTableDTO;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.repository.MonitorConfirmableWordRepo;
import com.solberix.plugin.conversation.repository.SubjectDisambiguationRepo;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationDataTagService;
import com.solberix.plugin.conversation.service.ConversationFindUserService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.service.UserPreferenceService;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.BIAdaptUtils;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.fr.decision.authority.data.User;
import com.fr.decision.webservice.impl.user.UserPageQueryBasicParam;
import com.fr.stable.db.data.BaseDataRecord;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.data.DataList;
import com.fr.stable.query.restriction.RestrictionFactory;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Field initialisers run at construction, so ConversationContext must be able to supply every bean
 * listed below by the time an instance is created.
 */
@AutoBind
public class FineUserPreferenceService implements UserPreferenceService {
    /**
     * The same size feeds both the query parameter and the page-count arithmetic in
     * setTurnPageConfig, so changing it changes both together.
     */
    private final int pageSize = 50;

    private final ConversationFindUserService conversationFindUserService = ConversationContext.getBean(ConversationFindUserService.class);
    private final MonitorConfirmableWordRepo monitorConfirmableWordRepo = ConversationContext.getBean(MonitorConfirmableWordRepo.class);
    /**
     * Reader pool used for record lookups that the caller then awaits with a timeout; the writer
     * pool below is used only for saves that are not awaited.
     */
    private final ConversationThreadPool monitorRecordReaderThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_READER.getConversationTreadPool();
    private final ConversationDataTagService dataTagService = ConversationContext.getBean(ConversationDataTagService.class);
    private final PreloadService preLoadConfigService = ConversationContext.getBean(PreloadService.class);
    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final DCPackageService dcPackageService = ConversationContext.getBean(DCPackageService.class);
    private final SubjectDisambiguationRepo subjectDisambiguationRepo = ConversationContext.getBean(SubjectDisambiguationRepo.class);
    private final ConversationThreadPool monitorRecordWriterThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_WRITER.getConversationTreadPool();
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);


    /**
     * Composite key of word, word type and field name, used to collapse confirmation entities that
     * repeat the same triple.
     */
    @ToString
    @NoArgsConstructor
    private static class WordFieldKey {
        @Getter
        @Setter
        private String word;

        @Getter
        @Setter
        private String wordType;

        @Getter
        @Setter
        private String fieldName;

        /**
         * Keys are hashed on all three values, so none of them may change through the setters
         * while the key sits in a map.
         */
        public WordFieldKey(String word, String wordType, String fieldName) {
            this.word = word;
            this.wordType = wordType;
            this.fieldName = fieldName;
        }

        /**
         * Comparison is null-safe, so two entities sharing a word and type that both have a null
         * field name count as the same key.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WordFieldKey)) return false;
            WordFieldKey that = (WordFieldKey) o;
            return Objects.equals(word, that.word) &&
                    Objects.equals(wordType, that.wordType) &&
                    Objects.equals(fieldName, that.fieldName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(word, wordType, fieldName);
        }
    }

    /**
     * Subject configs are fetched with admin authority, so only the id set computed from this
     * user's preloads and records limits what they receive.
     */
    @Override
    public List<ConfigSubjectDTO> getPreloadAndHasConfirmRecordsSubjects(UserAuthority userAuthority) {
        Set<String> allSubjectIds = getPreloadAndHasConfirmRecordsSubjectIds(userAuthority);
        return conversationConfigService.getConfigSubjectDTOS(UserAuthorityUtil.constructAdminAuthority(),
                new ArrayList<>(allSubjectIds));
    }

    /**
     * 获取有预置或者有消歧纠错记录的配置主题id
     */
    @NotNull
    private Set<String> getPreloadAndHasConfirmRecordsSubjectIds(UserAuthority userAuthority) {
        //用户自己权限的所有预置的subject
        List<String> preLoadSubjectIds = preLoadConfigService.getAuthorizedSubjects(userAuthority);
        // Only the user's non-empty confirmation records contribute subject ids. Collecting into a
        // set means a subject that is both preloaded and recorded appears once.
        List<MonitorConfirmableWordEntity> monitorConfirmableWordEntities =
                monitorConfirmableWordRepo.getUserNotEmptyConfirmableWordRecords(userAuthority.getUserId());
        return Stream.concat(preLoadSubjectIds.stream(), monitorConfirmableWordEntities.stream()
                .map(MonitorConfirmableWordEntity::getSubjectId))
                .collect(Collectors.toSet());
    }

    @Override
    public UserTableDTO findUserPreferenceUsers(UserAuthority userAuthority, int pageNo, String keyword) {
        // Candidates are intelligent-QA users other than the admin. Their ids become an "in"
        // restriction sorted by userAlias, so paging and keyword filtering happen within that
        // group.
        List<User> intelligentQaUsers = conversationFindUserService.findIntelligentQaUsersExceptAdmin();
        UserPageQueryBasicParam userPageQueryBasicParam = new UserPageQueryBasicParam(pageNo, pageSize, keyword);
        QueryCondition queryCondition = buildFindManagedUsersQueryCondition(intelligentQaUsers);
        DataList<User> managedUsers = getPagedMangedUsers(userAuthority, userPageQueryBasicParam, queryCondition);
        return buildUserTableDTO(managedUsers, pageNo);
    }

    private static QueryCondition buildFindManagedUsersQueryCondition(List<User> intelligentQaUsers) {
        Set<String> userIdSet = intelligentQaUsers.stream().map(BaseDataRecord::getId).collect(Collectors.toSet());
        return new QueryConditionImpl().addRestriction(RestrictionFactory.in("id", userIdSet)).addSort("userAlias");
    }

    private DataList<User> getPagedMangedUsers(UserAuthority userAuthority, UserPageQueryBasicParam userPageQueryBasicParam, QueryCondition queryCondition) {
        // An admin pages over all matching candidates, while any other user's query also carries
        // their own id for commonFindPagedUsers to apply.
        if (userAuthority.isAdmin()) {
            return conversationFindUserService.adminFindPagedUsers(userPageQueryBasicParam, queryCondition);
        } else {
            return conversationFindUserService.commonFindPagedUsers(userAuthority.getUserId(),
                    userPageQueryBasicParam, queryCondition);
        }
    }

    private UserTableDTO buildUserTableDTO(DataList<User> usersDataList, int pageNo) {
        UserTableDTO userTableDTO = new UserTableDTO();
        List<UserDTO> users = usersDataList.getList()
                .stream().map(user -> new UserDTO(user.getId(), user.getUserName(), user.getRealName()))
                .collect(Collectors.toList());
        userTableDTO.setUsers(users);
        userTableDTO.setTotalCount(usersDataList.getTotalCount());
        userTableDTO.setPageNo(pageNo);
        setTurnPageConfig(pageNo, usersDataList.getTotalCount(), userTableDTO);
        return userTableDTO;
    }

    private void setTurnPageConfig(long pageNo, long totalCount, UserTableDTO userTableDTO) {
        // Ceiling division: 101 users at 50 per page gives (101 + 49) / 50 = 3 pages, so page 3
        // has no next page and page 2 has both. With 0 users totalPage is 0, so page 1 reports
        // neither a previous nor a next page.
        long totalPage = (totalCount + pageSize - 1) / pageSize;
        userTableDTO.setHasPrev(pageNo > 1);
        userTableDTO.setHasNext(pageNo < totalPage);
    }


    @Override
    public List<DisambiguationBean> getSubjectConfirmRecords(String subjectId, String userId) {
        return getDisambiguationBeanBySubjectIds(Collections.singletonList(subjectId), userId);
    }

    @Override
    public List<DisambiguationBean> getDisambiguationBeanBySubjectIds(List<String> subjectIds, String userId) {
        // The lookup runs on the reader pool, and the caller then waits at most one minute for it
        // through ConcurrentUtils.
        Future<List<MonitorConfirmableWordEntity>> future = monitorRecordReaderThreadPool.submit(() ->
                monitorConfirmableWordRepo.getMonitorConfirmableWordRecordsBySubjectIdsAndUserId(
                        subjectIds, userId));
        List<MonitorConfirmableWordEntity> result = ConcurrentUtils.futureGetWithTimeout(future, 1, TimeUnit.MINUTES);
        // Nulls are dropped and entities are deduplicated by WordFieldKey, keeping the first seen;
        // two records for ("sales", "dim", "region") under different subjects become one bean. The
        // output order follows the map's values rather than the repository order.
        return new ArrayList<>(result
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(entity -> new WordFieldKey(
                                entity.getWord(), entity.getWordType(), entity.getFieldName()), entity -> entity,
                        (existing, duplicate) -> existing))
                .values()).stream().map(monitorConfirmableWordEntity -> MonitorConfirmableWordBean.fromEntity(monitorConfirmableWordEntity)
                        .toDisambiguationBean()).collect(Collectors.toList());
    }

    @Override
    public List<DisambiguationBean> getDCConfirmRecords(String userId) {
        // The lookup runs under a single id built from the QA_TEMP_ prefix and a UUID generated on
        // each call, through the same shared dedup path.
        String tempSubjectId = "QA_TEMP_" + RandomUtils.getUUID();
        return getDisambiguationBeanBySubjectIds(Collections.singletonList(tempSubjectId), userId);
    }

    @Override
    public List<DisambiguationBean> getTagConfirmRecords(String tagId, String userId) {
        // The tag is first resolved to the subject ids available to this user, and records are
        // read across all of them at once.
        List<String> subjectIds = dataTagService.getAvailableSubjectIds(
                tagId, UserAuthorityUtil.constructUserByUserId(userId));
        return getDisambiguationBeanBySubjectIds(subjectIds, userId);
    }

    @Override
    public List<DataTagDTO> getAuthorizedDataTags(String userId) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
        // Tags with no subject ids are left out of the result.
        return dataTagService.getAllDataTagWithAuth(userAuthority)
                .stream().filter(dto -> CollectionUtils.isNotEmpty(dto.getSubjectIds()))
                .collect(Collectors.toList());
    }

    @Override
    public SubjectSchemaBean getAllSubjectSchema(String subjectId, UserAuthority userAuthority) {
        // The full schema is loaded with admin authority and then narrowed by BIAdaptUtils to the
        // fields this user is authorized for.
        SubjectSchemaBean allSubjectSchemaBean =
                conversationSubjectService.loadAllSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
        return BIAdaptUtils.filterAuthorizedFields(allSubjectSchemaBean, userAuthority);
    }

    private boolean hasSubjectAuthorization(String subjectId, UserAuthority userAuthority) {
        // Recomputes the preload and record union on every call, so each table-schema request
        // repeats both lookups.
        return getPreloadAndHasConfirmRecordsSubjectIds(userAuthority).contains(subjectId);
    }

    @Override
    public TableSchemaBean getTableSchema(String subjectId, String tableId, String userId) {
        // DC subjects skip the preload check: the table is loaded under the user's own authority,
        // and its fields' missing table ids are then filled in from a plain subject schema built
        // with admin authority.
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            TableSchemaBean tableSchemaBean =
                    conversationSubjectService.loadTableSchemaBean(subjectId, tableId,
                            UserAuthorityUtil.constructUserByUserId(userId));
            SubjectSchemaBean subjectSchemaBean =
                    dcManageService.constructPlainSubjectSchema(UserAuthorityUtil.constructAdminAuthority());
            setTableIdForFields(tableSchemaBean, subjectSchemaBean);
            return tableSchemaBean;
        }

        // Other subjects are loaded with admin authority, but only when the user has them
        // preloaded or holds records for them. Otherwise the method returns null, which callers
        // must handle.
        if (hasSubjectAuthorization(subjectId, UserAuthorityUtil.constructUserByUserId(userId))) {
            return conversationSubjectService.loadTableSchemaBean(subjectId, tableId,
                    UserAuthorityUtil.constructAdminAuthority());
        }

        return null;
    }

    private void setTableIdForFields(TableSchemaBean tableSchemaBean, SubjectSchemaBean subjectSchemaBean) {
        // Without models there is no field-to-model mapping, so the table's fields are left as
        // they are.
        if (subjectSchemaBean == null || subjectSchemaBean.getModels() == null) {
            return;
        }

        Map<String, String> fieldIdToModelId = getFieldIdToModelIdMap(subjectSchemaBean);

        // Only fields with no table id and a complete fieldData-to-field chain are filled. A field
        // id missing from the map sets the table id to null, which leaves it unchanged in effect.
        for (TableFieldDataBean field : tableSchemaBean.getFields()) {
            if (field.getTableId() == null && field.getFieldData() != null && field.getFieldData().getField() != null) {
                String fieldId = field.getFieldData().getField().getId();
                if (fieldId != null) {
                    field.setTableId(fieldIdToModelId.get(fieldId));
                }
            }
        }
    }

    @NotNull
    private static Map<String, String> getFieldIdToModelIdMap(SubjectSchemaBean subjectSchemaBean) {
        // Maps each field id to the id of the model that contains it. If one field id occurs in
        // several models, the model iterated last wins.
        Map<String, String> fieldIdToModelId = new HashMap<>();
        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
            for (TableFieldDataBean field : model.findAllFields()) {
                String fieldId = field.getFieldData().getField().getId();
                if (fieldId != null) {
                    fieldIdToModelId.put(fieldId, model.getModelId());
                }
            }
        }
        return fieldIdToModelId;
    }

    @Override
    public SimpleFolderBean getAllFolderInfo(UserAuthority userAuthority) {
        // Pure delegation; folder visibility is decided by dcPackageService for the given
        // authority.
        return dcPackageService.getAllFolderInfo(userAuthority);
    }

    @Override
    public void saveConfirmRecords(String userId, List<String> subjectIds,
                                   List<DisambiguationBean> disambiguationBeans) {
        //消歧纠错记录如果报错不影响主流程不需要返回错误信息，无感进行更新
        monitorRecordWriterThreadPool.execute(() -> {
            // Because execute returns at once, the caller cannot tell when the write lands, and a
            // read issued right after may not see it yet.
            monitorConfirmableWordRepo.saveConfirmFields(userId, subjectIds, disambiguationBeans);
        });
    }

    @Override
    public void deleteConfirmRecords(List<DisambiguationBean> disambiguationBeans) {
        // Runs synchronously, unlike the save, so a delete called just after a save can run before
        // that queued save has been written.
        monitorConfirmableWordRepo.deleteConfirmRecords(disambiguationBeans);
    }

    @Override
    public SubjectDisambiguationDTO getSubjectDisambiguationRecords(String tagId, String userId) {
        // Subject ids are resolved once and used both to scope the query and as part of the
        // returned DTO.
        List<String> subjectIds = dataTagService
                .getAvailableSubjectIds(tagId, UserAuthorityUtil.constructUserByUserId(userId));
        Future<List<SubjectSentenceDisambiguationBean>> sentenceDisambiguationFuture =
                monitorRecordReaderThreadPool.submit(() -> subjectDisambiguationRepo
                        .findSentenceDisambiguationByUserIdAndSubjectIds(userId, subjectIds));
        // Waits up to 30 seconds here, half the limit used for word confirmation records.
        List<SubjectSentenceDisambiguationBean> sentenceDisambiguationBeans = ConcurrentUtils
                .futureGetWithTimeout(sentenceDisambiguationFuture, 30, TimeUnit.SECONDS);
        // Drops repeated beans as judged by the bean's own equals, keeping first occurrences in
        // order.
        sentenceDisambiguationBeans = sentenceDisambiguationBeans.stream().distinct().collect(Collectors.toList());

        return new SubjectDisambiguationDTO(sentenceDisambiguationBeans, subjectIds);
    }

    @Override
    public void saveSubjectDisambiguationRecords(String tagId, String userId, List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans) {
        // Subject ids are resolved on the calling thread before the hand-off, so a failure there
        // reaches the caller even though failures in the save itself do not.
        List<String> subjectIds = dataTagService
                .getAvailableSubjectIds(tagId, UserAuthorityUtil.constructUserByUserId(userId));
        //消歧语句选择记录无感更新
        monitorRecordWriterThreadPool.execute(() -> {
            subjectDisambiguationRepo.saveSentenceDisambiguationList(userId, subjectIds, subjectSentenceDisambiguationBeans);
        });
    }

    @Override
    public void deleteSubjectDisambiguationRecords(List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans) {
        // Deletes synchronously on the calling thread, with no subject or tag scoping beyond what
        // the beans themselves carry.
        subjectDisambiguationRepo.deleteSubjectSentenceDisambiguationBean(subjectSentenceDisambiguationBeans);
    }
}
