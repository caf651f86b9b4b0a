/*
 * Manages chat sessions over their lifetime: opening them, changing which subjects they cover,
 * answering dimension-value lookups and closing them. Sessions can be opened by free-text query,
 * by a single subject id or by a tag. Each open path builds a ConversationSession through a
 * builder and may set a focusing subject. It then registers the session with the
 * ConversationSessionManager and opens it. The refresh, lookup and close paths find the session by
 * chat session id in that manager; refresh and lookup throw AISessionNotExistException when it is
 * absent. Refreshing rebuilds the session's subject infos and user profile, then tells the
 * AIConnector which subjects the session now covers. Closing notifies the connector before
 * removing the session from the manager.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationDataTagService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.service.UserProfileService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSession;
import com.solberix.plugin.conversation.session.builder.FineConversationDCSessionBuilder;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionBuilder;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionInfoBuilder;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
import com.fr.common.util.Strings;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineConversationSessionService implements ConversationSessionService {


    private final PreloadSubjectRepo  preloadSubjectRepo;
    private final ConversationDataTagService tagService;
    private final UserProfileService userProfileService;
    private final ConversationSubjectService subjectService;
    protected final AIConnector aiConnector;
    private final SubjectPreloadService subjectPreLoadService;
    private final ConversationMemoryManager conversationMemoryManager;
    protected final ConversationSessionManager sessionManager;

    /**
     * All collaborators are looked up once here, so ConversationContext must already hold these
     * beans when this service is created.
     */
    public FineConversationSessionService() {
        this.preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
        this.tagService = ConversationContext.getBean(ConversationDataTagService.class);
        this.userProfileService = ConversationContext.getBean(UserProfileService.class);
        this.subjectService = ConversationContext.getBean(ConversationSubjectService.class);
        this.aiConnector = ConversationContext.getBean(AIConnector.class);
        this.subjectPreLoadService = ConversationContext.getBean(SubjectPreloadService.class);
        this.conversationMemoryManager = ConversationContext.getBean(ConversationMemoryManager.class);
        this.sessionManager = ConversationContext.getBean(ConversationSessionManager.class);
    }

    /**
     * Picks the subjects for a new session from the mode. "public" builds a data-center session;
     * any other value, including null, asks the AI connector to rank subjects for the query.
     */
    @Override
    public SessionDTO openSessionByQuery(String query, String mode, UserAuthority userAuthority) {
        ConversationSession conversationSession;
        if (StringUtils.equals(mode, "public")) {
            // In public mode the first available subject becomes the focus; if the built session
            // has none, get(0) throws.
            FineConversationDCSessionBuilder dcSessionBuilder = new FineConversationDCSessionBuilder( null, userAuthority);
            conversationSession = dcSessionBuilder.buildSession();
            conversationSession.switchFocusingSubject(conversationSession.getAvailableSubjectIds().get(0));
        } else {
            // The ranking pipeline narrows preload subjects to those the user may access, then
            // gathers the user's ambiguity words and per-subject chat counts for those subjects.
            // All of it goes to rankSubject in the user's language. For example, with preload [A,
            // B, C], access to A and C, and a ranking that puts C first, the session covers [C]
            // and focuses on C.
            List<String> preloadSubjectIds = preloadSubjectRepo.getAll().stream().map(PreloadSubjectBean::getSubjectId).collect(Collectors.toList());
            List<String> authedSubjectIds = subjectService.filterSubjectByAuth(preloadSubjectIds, userAuthority);
            List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans = userProfileService.subjectWordDisambiguationBeans(userAuthority.getUserId(), authedSubjectIds);
            List<SubjectWordAmbiguity> subjectWordAmbiguities = subjectWordDisambiguationBeans.stream().map(SubjectWordDisambiguationBean::getAmbiguityWords).collect(Collectors.toList());
            List<SubjectUserCountBean> subjectChatCount = userProfileService.getSubjectChatCount(userAuthority.getUserId(), authedSubjectIds);
            AIRankSubjectResult aiRankSubjectResult = aiConnector.rankSubject(QuerySentence.createSimpleSentence(query), subjectWordAmbiguities, null, authedSubjectIds, subjectChatCount,
                    ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority));
            // Only the top-ranked result is used; an empty ranking makes get(0) throw.
            String subjectId = aiRankSubjectResult.getRankedSentences().get(0).getSubjectId();
            FineConversationSubjectSessionBuilder subjectSessionBuilder = new FineConversationSubjectSessionBuilder(Collections.singletonList(subjectId), userAuthority);
            conversationSession = subjectSessionBuilder.buildSession();
            conversationSession.switchFocusingSubject(subjectId);
        }
        return openConversationSessionAndReturnSessionDTO(conversationSession);
    }

    @Override
    public SessionDTO openSessionBySubjectId(String subjectId, UserAuthority userAuthority) {
        // The session covers exactly this subject and starts focused on it.
        FineConversationSubjectSessionBuilder subjectSessionBuilder = new FineConversationSubjectSessionBuilder(Collections.singletonList(subjectId), userAuthority);
        ConversationSession conversationSession = subjectSessionBuilder.buildSession();
        conversationSession.switchFocusingSubject(subjectId);
        return openConversationSessionAndReturnSessionDTO(conversationSession);
    }

    @Override
    public SessionDTO openSessionByTagId(String tagId, UserAuthority userAuthority) {
        // The session covers every subject the tag exposes to this user.
        List<String> availableSubjectIds = tagService.getAvailableSubjectIds(tagId, userAuthority);
        FineLoggerFactory.getLogger().info("openSessionByTagId, availableSubjectIds: " + availableSubjectIds);
        FineConversationSubjectSessionBuilder subjectSessionBuilder = new FineConversationSubjectSessionBuilder(availableSubjectIds, userAuthority);
        ConversationSession conversationSession = subjectSessionBuilder.buildSession();
        // A focus is set only when the tag yields exactly one subject; with several, the session
        // starts unfocused.
        if (availableSubjectIds.size() == 1) {
            conversationSession.switchFocusingSubject(availableSubjectIds.get(0));
        }
        conversationSession.setTagId(tagId);
        return openConversationSessionAndReturnSessionDTO(conversationSession);
    }

    /**
     * The session is put into the manager before open is called, so it can already be found by id
     * while it opens.
     */
    @NotNull
    private SessionDTO openConversationSessionAndReturnSessionDTO(ConversationSession conversationSession) {
        sessionManager.putSession(conversationSession);
        conversationSession.open();
        return SessionDTO.fromSubjectSession(conversationSession);
    }

    /**
     * Replaces the session's subjects with those under the given tag. For a null or empty tag the
     * list stays empty: the session ends with no subject infos, no focus and a profile over no
     * subjects, and the connector is refreshed with an empty list. The tag id is still stored as
     * given.
     */
    @Override
    public SessionDTO refreshSessionByTagId(String chatSessionId, String tagId, UserAuthority userAuthority) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));

        List<String> availableSubjectIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(tagId)) {
            availableSubjectIds = tagService.getAvailableSubjectIds(tagId, userAuthority);
        }
        conversationSession.setTagId(tagId);
        // The connector's existing subject ids are fetched once and shared by every info builder
        // below.
        List<String> existSubjectIds = aiConnector.getExistSubjectIds();
        // Each subject gets a fresh session info built from its preload field configs and preload
        // record.
        List<ConversationSubjectSessionInfo> subjectSessionInfos = availableSubjectIds.stream().map(s -> {
            List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = subjectPreLoadService.getPreLoadFieldConfigDTOs(s);
            PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(s);
            FineConversationSubjectSessionInfoBuilder subjectSessionInfoBuilder = new FineConversationSubjectSessionInfoBuilder(s, userAuthority, chatSessionId, preLoadFieldConfigDTOs, preloadSubject, existSubjectIds);
            return subjectSessionInfoBuilder.build();
        }).collect(Collectors.toList());

        conversationSession.setAvailableSubjectInfos(subjectSessionInfos);
        // Mirrors openSessionByTagId: focus on a single subject, otherwise clear the focus left
        // from before.
        if (availableSubjectIds.size() == 1) {
            conversationSession.switchFocusingSubject(availableSubjectIds.get(0));
        } else {
            conversationSession.resetFocusingSubject();
        }

        List<SubjectSchemaBean> subjectSchemaBeans = subjectSessionInfos.stream().map(ConversationSubjectSessionInfo::getSchemaBean).collect(Collectors.toList());
        // The cast requires the managed session to be a FineConversationSession; any other
        // implementation fails here with ClassCastException.
        FineConversationSession fineConversationSession = (FineConversationSession) conversationSession;
        // The user profile is rebuilt from the new subject ids and their schemas, so it matches
        // the subject infos just set.
        fineConversationSession.setConversationSessionUserProfileBean(userProfileService.buildSessionUserProfile(userAuthority.getUserId(), availableSubjectIds, subjectSchemaBeans));
        // The connector is told only after the local session state is updated.
        aiConnector.refreshSession(chatSessionId, availableSubjectIds);
        return SessionDTO.fromSubjectSession(conversationSession);
    }

    /**
     * Narrows an existing session to one subject: it rebuilds that subject's info, focuses on it,
     * rebuilds the profile and refreshes the connector. It then clears the tag id, so the session
     * is no longer tied to a tag.
     */
    @Override
    public SessionDTO refreshSessionBySubjectId(String chatSessionId, String subjectId, UserAuthority userAuthority) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = subjectPreLoadService.getPreLoadFieldConfigDTOs(subjectId);
        PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(subjectId);
        FineConversationSubjectSessionInfoBuilder subjectSessionInfoBuilder = new FineConversationSubjectSessionInfoBuilder(subjectId, userAuthority, chatSessionId, preLoadFieldConfigDTOs, preloadSubject, aiConnector.getExistSubjectIds());
        ConversationSubjectSessionInfo sessionInfo = subjectSessionInfoBuilder.build();
        conversationSession.setAvailableSubjectInfos(Collections.singletonList(sessionInfo));
        conversationSession.switchFocusingSubject(subjectId);
        FineConversationSession fineConversationSession = (FineConversationSession)conversationSession;
        SubjectSchemaBean schemaBean = sessionInfo.getSchemaBean();
        fineConversationSession.setConversationSessionUserProfileBean(userProfileService.buildSessionUserProfile(userAuthority.getUserId(), Collections.singletonList(subjectId), Collections.singletonList(schemaBean)));
        aiConnector.refreshSession(chatSessionId, Collections.singletonList(subjectId));
        conversationSession.setTagId(null);
        return SessionDTO.fromSubjectSession(conversationSession);
    }

    /**
     * Returns the stored values of one field for a subject in the session, or an empty list if the
     * session does not cover that subject.
     */
    @Override
    public List<Object> getSubjectDimensionEnum(String chatSessionId, String subjectId, String tableId, String fieldId, @Nullable String keyword) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSubjectSessionInfo conversationSubjectSessionInfo = conversationSession.getAvailableSubjectSessionInfos().stream().filter(info -> StringUtils.equals(info.getSubjectId(), subjectId)).findFirst().orElse(null);
        if (conversationSubjectSessionInfo != null) {
            List<Object> data = getDimensionEnum(conversationSubjectSessionInfo, tableId, fieldId);
            // Without a keyword all values are returned as stored. With one, nulls and non-String
            // values are dropped and the remaining strings are kept on a case-sensitive substring
            // match. For example, ["North", "South", 5] with keyword "th" gives ["North",
            // "South"], and with "no" gives [].
            return (Strings.isEmpty(keyword)) ? data : data.stream().filter(Objects::nonNull).filter(t -> {
                return t instanceof String && ((String) t).contains(keyword);
            }).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    @Override
    public Set<String> getDimensionFieldIdsWithData(String chatSessionId, String subjectId) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        // A subject the session does not cover yields an empty set rather than an error.
        return conversationSession.getAvailableSubjectSessionInfos()
                .stream()
                .filter(info -> StringUtils.equals(info.getSubjectId(), subjectId))
                .findFirst()
                .map(this::getDimensionFieldIdsWithData)
                .orElse(Collections.emptySet());
    }

    @Override
    public void closeSession(String chatSessionId) {
        // Closing without a function closes it as AIFunction.CONVERSATION.
        closeSession(chatSessionId, AIFunction.CONVERSATION);
    }

    /**
     * A null id is ignored silently; an unknown id is logged and ignored. Otherwise the connector
     * side is closed first, then the session is removed from the manager.
     */
    @Override
    public void closeSession(String chatSessionId, AIFunction aiFunction) {
        if (chatSessionId == null) {
            return;
        }
        Optional<ConversationSession> optionalConversationSession = sessionManager.getSession(chatSessionId);
        if (!optionalConversationSession.isPresent()) {
            FineLoggerFactory.getLogger().error("session not exist, sessionId: " + chatSessionId);
            return;
        }
        aiConnector.closeSession(chatSessionId, aiFunction);
        sessionManager.closeSession(chatSessionId);
    }

    /**
     * The table id "DC_SUBJECT_TABLE_ID" switches lookup mode. The field is then found across the
     * whole schema by the name decoded from the field id, rather than inside one table. For any
     * other table id the table is found first, then the field within it by raw id. A missing table
     * or field gives an empty list.
     */
    private List<Object> getDimensionEnum(ConversationSubjectSessionInfo subjectSessionInfo, String tableId, String fieldId) {
        if ("DC_SUBJECT_TABLE_ID".equals(tableId)) {
            return subjectSessionInfo.getSchemaBean().findFieldDataBeanByFieldId(ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(fieldId)).map(TableFieldDataBean::getFieldData).map(TableFieldData::getData).orElse(Collections.emptyList());
        } else {
            return subjectSessionInfo.getSchemaBean().findTableByTableId(tableId).flatMap(table -> table.findFieldById(fieldId)).map(TableFieldDataBean::getFieldData).map(TableFieldData::getData).orElse(Collections.emptyList());
        }
    }

    /**
     * Walks every model, table and field of the subject schema. It keeps Dimension fields whose
     * data list is non-null and non-empty, and collects the id of the field nested in each one's
     * field data. Duplicate ids across tables collapse in the set.
     */
    private Set<String> getDimensionFieldIdsWithData(ConversationSubjectSessionInfo sessionInfo) {
        return sessionInfo.getSchemaBean().getModels().stream()
                .flatMap(model -> model.getTables().stream())
                .flatMap(table -> table.getFields().stream())
                .filter(field -> field.getFieldType() != null &&
                        Objects.equals(field.getFieldType(), FieldType.Dimension))
                .filter(field -> field.getFieldData().getData() != null)
                .filter(field -> !field.getFieldData().getData().isEmpty())
                .map(field -> field.getFieldData().getField().getId())
                .collect(Collectors.toSet());
    }
}
