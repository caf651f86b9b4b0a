/*
 * Opens, resumes, refreshes, looks up and closes conversational analysis sessions, with the
 * session manager as the in-memory cache of live sessions and the history service as their
 * persisted record. Each open path prunes the user's history, builds a session through a build
 * strategy, checks that the user session is active, writes a default history item and then caches
 * the session. Resuming rebuilds a missing session from its history item and rounds, falling back
 * through several candidate subject lists when the stored tag or subject can no longer be used.
 * Other lookups go through getConversationChatSession, which auto-resumes an uncached session
 * under a per-session lock kept in sessionCacheLockMap. Closing evicts the session and, in cluster
 * mode, fires an event so the other nodes drop their copies.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.api.result.BIFieldDataResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.session.HistoryRound;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.conversation.bean.SessionOpenInfo;
import com.solberix.plugin.conversation.bean.chat.AIIntentClassifyResponseBean;
import com.solberix.plugin.conversation.bean.history.SessionHistoryItemRecordBean;
import com.solberix.plugin.conversation.bean.history.SessionHistoryRoundRecordBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.history.SessionResumeDTO;
import com.solberix.plugin.conversation.event.session.ConversationSessionInvalidateCacheEvent;
import com.solberix.plugin.conversation.event.session.ConversationSessionInvalidateCacheListener;
import com.solberix.plugin.conversation.event.session.SessionCacheInvalidateWrapper;
import com.solberix.plugin.conversation.exception.history.SessionHistoryNotFoundError;
import com.solberix.plugin.conversation.exception.history.SessionResumeNoAvailableSubjectError;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.exception.session.ActiveSessionNotFoundException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationDataTagService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.service.UserPreferenceService;
import com.solberix.plugin.conversation.service.UserProfileService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionInfoBuilder;
import com.solberix.plugin.conversation.session.builder.strategy.SessionBuildStrategyManager;
import com.solberix.plugin.conversation.session.builder.strategy.SessionBuildType;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationHistorySubjectStatus;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.session.history.ConversationSessionHistory;
import com.solberix.plugin.conversation.session.history.util.ConversationHistoryConverter;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.solberix.plugin.conversation.util.BIFieldDataAdapter;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerator;
import com.solberix.utils.CollectionUtils;
import com.fr.cluster.ClusterBridge;
import com.fr.common.util.Strings;
import com.fr.event.EventDispatcher;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Data;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every collaborator is fetched once, when the instance is created, and none is replaced
 * afterwards; the only mutable state of its own is the lock map used by
 * getConversationChatSession.
 */
@AutoBind
public class FineConversationSessionService implements ConversationSessionService {

    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    private final ConversationDataTagService tagService = ConversationContext.getBean(ConversationDataTagService.class);
    private final UserProfileService userProfileService = ConversationContext.getBean(UserProfileService.class);
    protected final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final PreloadService preLoadService = ConversationContext.getBean(PreloadService.class);
    /**
     * Comes from the session manager factory rather than the context, and holds the live sessions
     * that every method reads and writes.
     */
    private final ConversationChatSessionManager sessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
    private final ConversationSessionHistoryService sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    private final ConversationSubjectService subjectService=ConversationContext.getBean(ConversationSubjectService.class);
    private final WidgetGenerator widgetGenerator = ConversationContext.getBean(WidgetGenerator.class);
    private final SessionBuildStrategyManager sessionBuildStrategyManager = ConversationContext.getBean(SessionBuildStrategyManager.class);
    /**
     * One listener instance is shared by registerListener and unregisterListener, so stopListen
     * removes the same object that listen added.
     */
    private final ConversationSessionInvalidateCacheListener sessionInvalidateCacheListener = new ConversationSessionInvalidateCacheListener();
    /**
     * Maps a session id to the lock that serialises auto-resume of that session; entries are
     * created on demand and removed once no thread holds or waits for the lock.
     */
    private final ConcurrentHashMap<String, ReentrantLock> sessionCacheLockMap = new ConcurrentHashMap<>();
    private final UserPreferenceService userPreferenceService = ConversationContext.getBean(UserPreferenceService.class);

    /**
     * Mode "public" ignores the query and builds a DC-strategy session; any other mode, null
     * included, builds from the query text. Null as the last argument means no existing session
     * id, unlike rebuildConversationSession, which passes the stored one.
     */
    @Override
    public SessionDTO openSessionByQuery(String query, String mode, UserAuthority userAuthority) {
        // Prunes the user's history items beyond the limit before
        // openConversationSessionAndReturnSessionDTO adds the new default item.
        sessionHistoryService.checkAndDeleteHistoryItemsExceedLimit(userAuthority);
        ConversationChatSession conversationSession;
        if (StringUtils.equals(mode, "public")) {
            conversationSession = sessionBuildStrategyManager.getSessionBuildStrategy(SessionBuildType.DC).buildSession(null, userAuthority, null);
        } else {
            conversationSession = sessionBuildStrategyManager.getSessionBuildStrategy(SessionBuildType.QUERY).buildSession(query, userAuthority, null);
        }
        return openConversationSessionAndReturnSessionDTO(conversationSession, userAuthority);
    }

    @Override
    public SessionDTO openSessionBySubjectId(String subjectId, UserAuthority userAuthority) {
        sessionHistoryService.checkAndDeleteHistoryItemsExceedLimit(userAuthority);
        ConversationChatSession conversationSession = sessionBuildStrategyManager.getSessionBuildStrategy(SessionBuildType.SUBJECT_ID).buildSession(subjectId, userAuthority, null);
        return openConversationSessionAndReturnSessionDTO(conversationSession, userAuthority);
    }

    @Override
    public SessionDTO openSessionByTagId(String tagId, UserAuthority userAuthority) {
        sessionHistoryService.checkAndDeleteHistoryItemsExceedLimit(userAuthority);
        ConversationChatSession conversationSession = sessionBuildStrategyManager.getSessionBuildStrategy(SessionBuildType.TAG_ID).buildSession(tagId, userAuthority, null);
        return openConversationSessionAndReturnSessionDTO(conversationSession, userAuthority);
    }

    /**
     * Shared tail of the three open methods. The exception carries getSessionId although the check
     * uses getChatSessionId. Because the history item is written before putSession, a failure
     * while writing it leaves nothing cached.
     */
    @NotNull
    private SessionDTO openConversationSessionAndReturnSessionDTO(ConversationChatSession conversationSession, UserAuthority userAuthority) {
        if (!sessionManager.checkActiveUserSessionExist(conversationSession.getChatSessionId(), userAuthority)) {
            throw new ActiveSessionNotFoundException(conversationSession.getSessionId());
        }
        sessionHistoryService.addDefaultSessionHistoryItem(conversationSession, userAuthority);
        sessionManager.putSession(conversationSession);
        return SessionDTO.fromSubjectSession(conversationSession);
    }


    /**
     * The resume info is resolved before the cache is checked, so a session whose tag and subjects
     * are all gone fails with SessionResumeNoAvailableSubjectError even when a cached copy exists.
     * The returned query ids keep the order in which the history service returns the rounds.
     */
    @Override
    public SessionResumeDTO resumeSession(String sessionId) {
        Optional<SessionHistoryItemRecordBean> sessionHistoryItemOpt = sessionHistoryService.getHistoryItem(sessionId);
        if (sessionHistoryItemOpt.isPresent()) {
            SessionHistoryItemRecordBean recordBean = sessionHistoryItemOpt.get();
            String historyConversationMode = recordBean.getConversationMode();
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(recordBean.getUserId());
            ResumeSessionInfoBean resumeSessionInfoBean = checkAndGetResumeSessionInfo(recordBean, userAuthority);
            List<SessionHistoryRoundRecordBean> historyRoundRecords = sessionHistoryService.getAllHistoryRoundRecords(sessionId);
            List<String> historyQueryIds = historyRoundRecords.stream().map(SessionHistoryRoundRecordBean::getQueryId).collect(Collectors.toList());

            ConversationChatSession conversationSession;
            // A cached session is reused only when the manager reports the user session active and
            // also holds the session object; only its disambiguation data is reloaded.
            if (sessionManager.checkActiveUserSessionExist(sessionId, userAuthority) && sessionManager.getSession(sessionId).isPresent()) {
                conversationSession = sessionManager.getSession(sessionId).get();
                // 维度确认也需要看是否更新（可能失效情况）
                updateConfirmRecordAndSubjectDisambiguation(conversationSession, userAuthority);
            } else {
                // Order matters: subject infos are restored before rounds because chart rebuilding
                // looks up the round's subject info in the session, and the context comes last
                // because it reads subject options from the current round.
                conversationSession = rebuildConversationSession(resumeSessionInfoBean, userAuthority);
                recoverHistorySubjectInfo(conversationSession, recordBean, userAuthority);
                recoverHistoryRound(conversationSession, historyRoundRecords, userAuthority);
                recoverHistoryContext(conversationSession, recordBean);
                // The active check runs after the rebuild, so an inactive session is built but
                // never cached, and the exception reaches the caller.
                if (!sessionManager.checkActiveUserSessionExist(sessionId, userAuthority)) {
                    throw new ActiveSessionNotFoundException(sessionId);
                }
                sessionManager.putSession(conversationSession);
            }
            // Tag and subject come from the resolved resume info, which may differ from those
            // stored in the history item after a fallback.
            return new SessionResumeDTO(sessionId, resumeSessionInfoBean.getTagId(), resumeSessionInfoBean.getSubjectId(), historyConversationMode, SessionDTO.fromSubjectSession(conversationSession), historyQueryIds);
        } else {
            FineLoggerFactory.getLogger().error("history session not found, session id: " + sessionId);
            throw new SessionHistoryNotFoundError(sessionId);
        }

    }

    /**
     * For a tag session the sentence-to-subject choices are cleared and reloaded from the user's
     * preferences for that tag. Field disambiguation is always cleared and reloaded for the
     * currently available subjects, so preferences changed since the session was cached take
     * effect.
     */
    private void updateConfirmRecordAndSubjectDisambiguation(ConversationChatSession conversationSession, UserAuthority userAuthority) {
        conversationSession.getTagId().ifPresent(tagId -> {
            conversationSession.getSessionProfiler().clearSubjectDisambiguation();
            userPreferenceService.getSubjectDisambiguationRecords(tagId, userAuthority.getUserId()).getSubjectSentenceDisambiguationBeans().forEach(subjectSentenceDisambiguationBean -> {
                conversationSession.getSessionProfiler().getUserProfileBean().getDisambiguatedQuery2SubjectMap().put(subjectSentenceDisambiguationBean.getSentence(), subjectSentenceDisambiguationBean.getSubjectId());
            });
        });
        conversationSession.getSessionProfiler().clearDisambiguation();
        conversationSession.getSessionProfiler().addDisambiguation(userPreferenceService.getDisambiguationBeanBySubjectIds(conversationSession.getAvailableSubjectIds(), userAuthority.getUserId()));
    }

    /**
     * Picks the build strategy from the resolved info: a DC subject id gives a DC session, a tag
     * gives a tag session focused on the subject when one survived, and otherwise a subject
     * session. Passing the history session id keeps the rebuilt session under that id.
     */
    private ConversationChatSession rebuildConversationSession(ResumeSessionInfoBean resumeSessionInfoBean, UserAuthority userAuthority) {
        String sessionId = resumeSessionInfoBean.getSessionId();
        ConversationChatSession conversationSession;
        if (ConversationSubjectUtil.isDCSubjectId(resumeSessionInfoBean.getSubjectId())) {
            conversationSession = sessionBuildStrategyManager.getSessionBuildStrategy(SessionBuildType.DC).buildSession(null, userAuthority, sessionId);
        } else if (StringUtils.isNotEmpty(resumeSessionInfoBean.getTagId())) {
            // 公共问答
            conversationSession = sessionBuildStrategyManager.getSessionBuildStrategy(SessionBuildType.TAG_ID).buildSession(resumeSessionInfoBean.getTagId(), userAuthority, sessionId);
            if (StringUtils.isNotEmpty(resumeSessionInfoBean.getSubjectId())) {
                conversationSession.switchFocusingSubject(resumeSessionInfoBean.getSubjectId());
            }
        } else {
            // 精准问答
            conversationSession = sessionBuildStrategyManager.getSessionBuildStrategy(SessionBuildType.SUBJECT_ID).buildSession(resumeSessionInfoBean.getSubjectId(), userAuthority, sessionId);
        }
        return conversationSession;
    }

    /**
     * 数据恢复至可应对的场景可能性参考
     * 两种模式：
     * 公共问答：
     * 1. 主动恢复：(除去无历史数据情况)
     * 恢复的默认数据源来自历史消息，不一定有权限，有些主题数据可能已删除
     * 此时的TagId可能没有了权限，需要恢复到TagId的默认主题
     * <p>
     * 2. 缓存中断的重建：
     * SubjectId可能没有了权限，需要恢复到TagId的默认主题
     * <p>
     * 3. 默认横切问答：
     * 1点资源的添加
     * <p>
     * 精准问答：
     * 1. 主动恢复：
     * SubjectId可能没有了权限（默认恢复SubjectId）/删除了（恢复至其它主题资源，选择策略？）
     * <p>
     * 2. 缓存中断的重建：
     * 1点资源的获取
     */
    private ResumeSessionInfoBean checkAndGetResumeSessionInfo(SessionHistoryItemRecordBean recordBean, UserAuthority userAuthority) {
        // Resolves which tag or subject a stored session can be resumed with, trying candidates in
        // order: the tag, the record's available subjects, its history subjects, then the preload
        // subjects, and throwing if none work. Example: record with tag T and subject S; T now
        // yields [A, B] for the user, so the tag is kept, S is not in the list and is dropped, and
        // the result is tag T with no subject, which counts as non-empty, so no further fallback
        // runs.
        ResumeSessionInfoBean resumeInfo = new ResumeSessionInfoBean();
        String sessionId = recordBean.getSessionId();
        String tagId = recordBean.getTagId();
        String subjectId = recordBean.getSubjectId();
        resumeInfo.setSessionId(sessionId);
        // DC subject ids skip every tag and authority check and resume as stored.
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            // 横切问答
            resumeInfo.setSubjectId(recordBean.getSubjectId());
            return resumeInfo;
        }

        if (StringUtils.isNotEmpty(recordBean.getTagId())) {
            // 公共问答:第一检测TagId的可用性；第二判断主题是否有权限
            List<String> availableSubjectIds = recordBean.getAvailableSubjectIds();
            List<String> currentAvailableSubjectIds = tagService.getAvailableSubjectIds(tagId, userAuthority);
            // A tag that still yields subjects for the user is kept even if the stored subject is
            // not kept.
            if (CollectionUtils.isNotEmpty(currentAvailableSubjectIds)) {
                // 优先使用TagId
                resumeInfo.setTagId(tagId);
                // The stored subject must be both in the tag's current list and pass
                // hasSubjectAuthority.
                if (currentAvailableSubjectIds.contains(subjectId) && hasSubjectAuthority(subjectId, userAuthority)) {
                    // 优先使用SubjectId
                    resumeInfo.setSubjectId(subjectId);
                }
            } else {
                // 优先尝试历史可用主题
                resumeInfo = getResumeInfoFromCandidateSubjects(userAuthority, subjectId, sessionId, availableSubjectIds);
            }
        } else {
            // 精准问答:检查SubjectId的权限
            resumeInfo = getResumeInfoFromCandidateSubjects(userAuthority, subjectId, sessionId, Collections.singletonList(recordBean.getSubjectId()));
        }

        // Each later fallback runs only while neither a tag nor a subject has been resolved; the
        // stored subject id is still preferred within every candidate list.
        if (resumeInfo.isEmpty()) {
            // 再尝试历史所有主题切换
            List<String> historySubjectIds = recordBean.getHistorySubjectIds();
            resumeInfo = getResumeInfoFromCandidateSubjects(userAuthority, subjectId, sessionId, historySubjectIds);
        }

        if (resumeInfo.isEmpty()) {
            // 再尝试预加载的预设主题
            List<String> preloadSubjectIds = preLoadService.getPreloadSubjects();
            resumeInfo = getResumeInfoFromCandidateSubjects(userAuthority, subjectId, sessionId, preloadSubjectIds);
        }

        if (resumeInfo.isEmpty()) {
            FineLoggerFactory.getLogger().error("failed to resume session since there is no available tag or subject");
            throw new SessionResumeNoAvailableSubjectError();
        }
        return resumeInfo;
    }

    /**
     * Looks subjects up with admin authority and then filters them with hasSubjectAuthority, so
     * candidates the lookup no longer returns and candidates the user cannot see are both
     * excluded. The stored subject wins if it survives, otherwise the first survivor in lookup
     * order. Example: candidates [X, S, Y], S not returned and X not authorised, gives Y. An empty
     * or null list returns a bean holding only the session id, which isEmpty treats as empty.
     */
    private ResumeSessionInfoBean getResumeInfoFromCandidateSubjects(UserAuthority userAuthority, String subjectId, String sessionId, List<String> candidateSubjectIds) {
        ResumeSessionInfoBean resumeInfo = new ResumeSessionInfoBean();
        resumeInfo.setSessionId(sessionId);
        if (CollectionUtils.isEmpty(candidateSubjectIds)) {
            return resumeInfo;
        }
        List<SimpleSubjectBean> authorizedSubjectInfos = subjectService.getSubjectInfoByIds(new ArrayList<>(candidateSubjectIds), UserAuthorityUtil.constructAdminAuthority())
                .stream().filter(info -> hasSubjectAuthority(info.getId(), userAuthority)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(authorizedSubjectInfos)) {
            resumeInfo.setSubjectId(authorizedSubjectInfos.stream().filter(info -> StringUtils.equals(info.getId(), subjectId)).findFirst().map(SimpleSubjectBean::getId).orElse(authorizedSubjectInfos.get(0).getId()));
        }
        return resumeInfo;
    }

    /**
     * DC sessions return at once. The existing-subject list is fetched once for all subjects.
     * Subjects already in the session history, such as those added by the build strategy, are
     * skipped.
     */
    private void recoverHistorySubjectInfo(ConversationChatSession conversationSession, SessionHistoryItemRecordBean sessionHistoryItemRecordBean, UserAuthority userAuthority) {
        // 横切问答无需恢复
        if (ConversationSubjectUtil.isDCSubjectId(sessionHistoryItemRecordBean.getSubjectId())) {
            return;
        }
        List<String> existSubjectIds = aiConnector.getExistSubjectIds(AIFunction.CONVERSATION);
        for (String historySubjectId : sessionHistoryItemRecordBean.getHistorySubjectIds()) {
            if (conversationSession.getSessionHistory().getHistorySubjectInfoIds().contains(historySubjectId)) {
                continue;
            }
            try {
                List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = preLoadService.getPreLoadFieldConfigDTOs(historySubjectId);
                PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(historySubjectId);
                ConversationSubjectSessionInfo sessionInfo = new FineConversationSubjectSessionInfoBuilder(historySubjectId, userAuthority, conversationSession.getChatSessionId(), preLoadFieldConfigDTOs, preloadSubject, existSubjectIds, AIFunction.CONVERSATION).build();
                conversationSession.getSessionHistory().addHistorySubjectInfo(sessionInfo);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("failed to recover history subject info for subject: " + historySubjectId, e);
            }
        }
    }

    /**
     * Mode and title are always copied. The rank result is copied only when stored, so a null
     * leaves whatever the build set, while the intent result is copied even when null.
     */
    private void recoverHistoryContext(ConversationChatSession conversationSession, SessionHistoryItemRecordBean sessionHistoryItemRecordBean) {
        conversationSession.setConversationMode(sessionHistoryItemRecordBean.getConversationMode());
        conversationSession.setTitle(sessionHistoryItemRecordBean.getTitle());
        if (sessionHistoryItemRecordBean.getAiRankSubjectResult() != null) {
            AIRankSubjectResult aiRankSubjectResult = sessionHistoryItemRecordBean.getAiRankSubjectResult();
            conversationSession.getSessionContext().setAiRankSubjectResult(aiRankSubjectResult);
        }
        AIIntentClassifyResponseBean intentClassifyInfo = sessionHistoryItemRecordBean.getIntentClassifyInfo();
        conversationSession.getSessionContext().setIntentClassifyInfo(intentClassifyInfo);
        // Subject options are restored only from the current round and only when non-empty; this
        // needs the rounds restored first.
        conversationSession.getCurrentRound().map(ConversationHistoryRound::getSubjectOptions)
                .filter(CollectionUtils::isNotEmpty)
                .ifPresent(options -> conversationSession.getSessionContext().setSubjectOptionInfo(options));
    }

    /**
     * Every stored round is converted and added to the history, including those whose checks
     * throw, which are marked UNKNOWN_ERROR instead of being dropped.
     */
    private void recoverHistoryRound(ConversationChatSession conversationSession, List<SessionHistoryRoundRecordBean> historyRoundRecords, UserAuthority userAuthority) {
        ConversationSessionHistory sessionHistory = conversationSession.getSessionHistory();
        for (SessionHistoryRoundRecordBean recordBean : historyRoundRecords) {
            ConversationHistoryRound historyRound = ConversationHistoryConverter.convertRecordToHistoryRound(recordBean);
            try {
                // Rounds that failed or were still processing get NORMAL without any subject or
                // chart checks, so nothing is looked up for them.
                if (StringUtils.isNotEmpty(historyRound.getErrorCode()) || historyRound.getStatus() == QueryStatus.PROCESSING) {
                    historyRound.setSubjectStatus(ConversationHistorySubjectStatus.NORMAL);
                } else {
                    List<SimpleSubjectBean> candidateSubjectInfos = subjectService.getSubjectInfoByIds(Collections.singletonList(historyRound.getSubjectId()), UserAuthorityUtil.constructAdminAuthority());
                    // DC subject ids skip the deleted check, since the subject lookup is not
                    // relied on for them, but still pass through the authority check.
                    if (!ConversationSubjectUtil.isDCSubjectId(historyRound.getSubjectId()) && CollectionUtils.isEmpty(candidateSubjectInfos)) {
                        historyRound.setSubjectStatus(ConversationHistorySubjectStatus.DELETED);
                    } else if (!hasSubjectAuthority(historyRound.getSubjectId(), userAuthority)) {
                        historyRound.setSubjectStatus(ConversationHistorySubjectStatus.AUTHORITY_ABSENT);
                    } else {
                        historyRound.setSubjectStatus(ConversationHistorySubjectStatus.NORMAL);
                        if (CollectionUtils.isNotEmpty(historyRound.getResolvedCharts())) {
                            // Charts without a chart id are skipped, and a chart keeps its stored
                            // widget when rebuilding yields nothing.
                            historyRound.getResolvedCharts().stream().filter(f -> f.getChartId() != null).forEach(chart -> {
                                Optional<WidgetBean> widgetBeanOpt = rebuildHistoryWidgetBean(conversationSession, historyRound, chart, userAuthority);
                                widgetBeanOpt.ifPresent(chart::setWidgetBean);
                            });
                        }
                    }
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("failed to recover history round for query: " + recordBean.getQueryId(), e);
                historyRound.setSubjectStatus(ConversationHistorySubjectStatus.UNKNOWN_ERROR);
            }
            sessionHistory.addRound(historyRound);
        }
    }

    /**
     * True when the user's own subject lookup returns the subject or when the user can manage that
     * subject's pack node; the second call is skipped when the first succeeds.
     */
    private boolean hasSubjectAuthority(String subjectId, UserAuthority userAuthority) {
        return CollectionUtils.isNotEmpty(subjectService.getSubjectInfoByIds(Collections.singletonList(subjectId), userAuthority)) || userAuthority.isManageablePack(PackNode.subject(subjectId));
    }

    /**
     * Converts the chart's stored intent into behaviours in the user's language and regenerates
     * the widget inside the subject's edit session. The AtomicReference carries the widget out of
     * the callback. A missing subject info or any failure is logged and gives an empty result.
     */
    private Optional<WidgetBean> rebuildHistoryWidgetBean(ConversationChatSession conversationSession, HistoryRound historyRound, ConversationResolvedChart chart, UserAuthority userAuthority) {
        try {
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(historyRound.getSubjectId());
            List<GlobalBehaviour> behaviours = conversationCalculationService.transferIntent(
                    chart.getIntentionStatus(),
                    chart.getIntention(),
                    chart.getModelId(),
                    subjectSessionInfo,
                    ConversationI18nUtils.getLanguage(userAuthority.getUserId())
            );
            SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(
                    userAuthority,
                    subjectSessionInfo.getSubjectId(),
                    subjectSessionInfo.getEditSession().getEditKeyId(),
                    subjectSessionInfo.getEditSession().getEditSessionId());
            AtomicReference<WidgetBean> widgetBean = new AtomicReference<>();
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                widgetBean.set(widgetGenerator.generateWidget(behaviours, chart.getChartType(), subjectSessionInfo, chart.getIntention(), userAuthority, subjectSessionInfo.getFineReportPool()));
            }, sessionOpenInfo);
            return Optional.ofNullable(widgetBean.get());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("failed to recover widgetBean for chart id: " + chart.getChartId(), e);
        }
        return Optional.empty();
    }

    /**
     * Replaces the session's subjects with those the tag currently yields for the user; an empty
     * tag yields none and leaves the session with no focus. Exactly one subject becomes the focus,
     * and two or more reset the focus so the user or model must pick. The profile and the AI-side
     * session are refreshed with the same list.
     */
    @Override
    public SessionDTO refreshSessionByTagId(String chatSessionId, String tagId, UserAuthority userAuthority) {
        ConversationChatSession conversationSession = getConversationChatSession(chatSessionId);
        List<String> availableSubjectIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(tagId)) {
            availableSubjectIds = tagService.getAvailableSubjectIds(tagId, userAuthority);
        }
        conversationSession.setTagId(tagId);
        List<String> existSubjectIds = aiConnector.getExistSubjectIds();
        List<ConversationSubjectSessionInfo> subjectSessionInfos = availableSubjectIds.stream().map(s -> {
            List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = preLoadService.getPreLoadFieldConfigDTOs(s);
            PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(s);
            return new FineConversationSubjectSessionInfoBuilder(s, userAuthority, chatSessionId, preLoadFieldConfigDTOs, preloadSubject, existSubjectIds).build();
        }).collect(Collectors.toList());
        conversationSession.setAvailableSubjectInfos(subjectSessionInfos);
        // Keeps every subject ever made available in the session history, which
        // recoverHistorySubjectInfo later checks by id to skip duplicates.
        conversationSession.getSessionContext().getAvailableSubjectSessionInfos().forEach(f -> conversationSession.getSessionHistory().addHistorySubjectInfo(f));
        if (availableSubjectIds.size() == 1) {
            conversationSession.switchFocusingSubject(availableSubjectIds.get(0));
        } else {
            conversationSession.resetFocusingSubject();
        }
        List<SubjectSchemaBean> subjectSchemaBeans = subjectSessionInfos.stream().map(ConversationSubjectSessionInfo::getSchemaBean).collect(Collectors.toList());
        conversationSession.getSessionProfiler().setUserProfileBean(userProfileService.buildSessionUserProfile(userAuthority.getUserId(), availableSubjectIds, subjectSchemaBeans));
        aiConnector.refreshSession(chatSessionId, availableSubjectIds);

        // 置空上游附加结果
        conversationSession.getSessionContext().setSubjectOptionInfo(null);
        conversationSession.getSessionContext().setIntentClassifyInfo(null);
        // With no rounds the history item is updated with a null query id.
        String lastQueryId = conversationSession.getLastRound().map(ConversationHistoryRound::getQueryId).orElse(null);
        sessionHistoryService.updateHistoryItemContext(conversationSession, lastQueryId);
        return SessionDTO.fromSubjectSession(conversationSession);
    }

    /**
     * Narrows the session to the one given subject and focuses it, then clears the tag so the
     * session no longer belongs to a tag; the profile and AI-side session are refreshed with just
     * that subject.
     */
    @Override
    public SessionDTO refreshSessionBySubjectId(String chatSessionId, String subjectId, UserAuthority userAuthority) {
        ConversationChatSession conversationSession = getConversationChatSession(chatSessionId);
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = preLoadService.getPreLoadFieldConfigDTOs(subjectId);
        PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(subjectId);
        ConversationSubjectSessionInfo sessionInfo = new FineConversationSubjectSessionInfoBuilder(subjectId, userAuthority, chatSessionId, preLoadFieldConfigDTOs, preloadSubject, aiConnector.getExistSubjectIds()).build();
        conversationSession.setAvailableSubjectInfos(Collections.singletonList(sessionInfo));
        conversationSession.getSessionContext().getAvailableSubjectSessionInfos().forEach(f -> conversationSession.getSessionHistory().addHistorySubjectInfo(f));
        conversationSession.switchFocusingSubject(subjectId);
        SubjectSchemaBean schemaBean = sessionInfo.getSchemaBean();
        conversationSession.getSessionProfiler().setUserProfileBean(userProfileService.buildSessionUserProfile(userAuthority.getUserId(), Collections.singletonList(subjectId), Collections.singletonList(schemaBean)));
        aiConnector.refreshSession(chatSessionId, Collections.singletonList(subjectId));

        // 置空主题标签
        conversationSession.setTagId(null);
        // 置空上游附加结果
        conversationSession.getSessionContext().setSubjectOptionInfo(null);
        conversationSession.getSessionContext().setIntentClassifyInfo(null);
        String lastQueryId = conversationSession.getLastRound().map(ConversationHistoryRound::getQueryId).orElse(null);
        sessionHistoryService.updateHistoryItemContext(conversationSession, lastQueryId);
        return SessionDTO.fromSubjectSession(conversationSession);
    }

    /**
     * Returns the cached session, or resumes it from history when the cache has lost it. The fast
     * path takes no lock; on a miss the per-id lock lets only one thread resume a given session
     * while others wait, and different ids never block each other. Errors from resumeSession
     * propagate, and the lock is still released.
     */
    @Override
    public ConversationChatSession getConversationChatSession(String sessionId) {
        if (StringUtils.isEmpty(sessionId)) {
            throw new IllegalArgumentException("SessionId cannot be empty");
        }

        Optional<ConversationChatSession> sessionOpt = sessionManager.getSession(sessionId);
        if (sessionOpt.isPresent()) {
            return sessionOpt.get();
        }

        ReentrantLock lock = sessionCacheLockMap.computeIfAbsent(sessionId, k -> new ReentrantLock());
        try {
            lock.lock();
            // 双重检查,避免可能存在在锁竞争期间缓存已经重新生成
            sessionOpt = sessionManager.getSession(sessionId);
            if (!sessionOpt.isPresent()) {
                resumeSession(sessionId);
                FineLoggerFactory.getLogger().info("Auto resume session successfully, session id: " + sessionId);
            }
            // Throws AISessionNotExistException if the session is still missing after resuming.
            return sessionManager.getSession(sessionId)
                    .orElseThrow(() -> new AISessionNotExistException(sessionId));
        } finally {
            lock.unlock();
            // Lock removal is skipped while any thread holds or waits for the lock; remove with
            // the lock as the value only deletes the entry if it still maps to this lock.
            if (!lock.isLocked() && !lock.hasQueuedThreads()) {
                // 在删除前也需要确认当前线程不持有锁,因为多线程且锁销毁依赖于 computeIfAbsent
                sessionCacheLockMap.remove(sessionId,lock);
            }
        }
    }

    /**
     * Returns the distinct values of one dimension field, optionally narrowed by keyword. DC
     * subjects read the values cached in the schema and give an empty list for an unknown field;
     * other subjects scan the user's authorised rows of the table.
     */
    @Override
    public List<Object> getSubjectDimensionEnum(String chatSessionId, String subjectId, String tableId, String fieldId, @Nullable String keyword, UserAuthority userAuthority) {
        ConversationChatSession conversationSession = getConversationChatSession(chatSessionId);
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(subjectId);
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            return subjectSessionInfo.getSchemaBean().findFieldDataBeanByFieldId(fieldId)
                    .map(TableFieldDataBean::getFieldData)
                    .map(TableFieldData::getData)
                    .orElse(Collections.emptyList());
        } else {
            final BIFieldDataResult result = BIFieldDataAdapter.getAdapter()
                    .getAuthorizedTableFields(tableId, userAuthority);
            // Finds the column position of the field in the result; an unknown field id throws
            // IllegalArgumentException.
            final int targetIndex = IntStream.range(0, result.getFields().size())
                    .filter(i -> Objects.equals(fieldId, result.getFields().get(i).getId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown field: " + fieldId));
            // The HashSet removes duplicate values, so the returned order is not the row order.
            final Set<Object> dataSet = new HashSet<>();
            while (result.hasNext()) {
                dataSet.add(result.next().get(targetIndex).getData());
            }
            List<Object> data = new ArrayList<>(dataSet);
            // A keyword keeps only String values containing it, matched case-sensitively; numbers
            // and nulls are dropped. Example: values Beijing, Nanjing, 3 and null with keyword
            // jing give Beijing and Nanjing in set order.
            return Strings.isEmpty(keyword) ? data : data.stream()
                    .filter(Objects::nonNull)
                    .filter(t -> t instanceof String && ((String) t).contains(keyword))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Only the session's available subjects are searched, not its history subjects; an unknown
     * subject gives an empty set.
     */
    @Override
    public Set<String> getDimensionFieldIdsWithData(String chatSessionId, String subjectId) {
        ConversationChatSession conversationSession = getConversationChatSession(chatSessionId);
        return conversationSession.getAvailableSubjectSessionInfos().stream()
                .filter(info -> StringUtils.equals(info.getSubjectId(), subjectId))
                .findFirst()
                .map(this::getDimensionFieldIdsWithData).orElse(Collections.emptySet());
    }

    /**
     * Closes with AIFunction.CONVERSATION.
     */
    @Override
    public void closeSession(String chatSessionId) {
        closeSession(chatSessionId, AIFunction.CONVERSATION);
    }

    /**
     * A null id, or a session not in the local cache, returns without evicting anything or firing
     * the cluster event; the second case is logged. Otherwise the session is evicted locally and,
     * in cluster mode, an invalidate event carrying this node's id and the session id is fired.
     */
    @Override
    public void closeSession(String chatSessionId, AIFunction aiFunction) {
        if (chatSessionId == null) {
            return;
        }
        Optional<ConversationChatSession> optionalConversationSession = sessionManager.getSession(chatSessionId);
        if (!optionalConversationSession.isPresent()) {
            FineLoggerFactory.getLogger().error("session not exist, sessionId: " + chatSessionId);
            return;
        }
        sessionManager.closeSession(chatSessionId);
        if (ClusterBridge.isClusterMode()) {
            SessionCacheInvalidateWrapper sessionCacheInvalidateWrapper = new SessionCacheInvalidateWrapper(ClusterBridge.getView().getCurrentId(), chatSessionId);
            ClusterBridge.getClusterEventTrigger().fire(ConversationSessionInvalidateCacheEvent.CONVERSATION_SESSION_INVALIDATE_CACHE_EVENT, sessionCacheInvalidateWrapper);
            FineLoggerFactory.getLogger().info("Fire Conversation Session Invalidate Cache Event, session id is [{}]", chatSessionId);
        }
    }

    /**
     * Walks models, then tables, then fields, keeping Dimension fields whose cached data is
     * non-empty and returning the id of each field's underlying field; the set collapses ids
     * repeated across tables.
     */
    private Set<String> getDimensionFieldIdsWithData(ConversationSubjectSessionInfo sessionInfo) {
        return sessionInfo.getSchemaBean().getModels().stream()
                .flatMap(model -> model.getTables().stream())
                .flatMap(table -> table.getFields().stream())
                .filter(field -> field.getFieldType() != null && Objects.equals(field.getFieldType(), FieldType.Dimension))
                .filter(field -> field.getFieldData().getData() != null && !field.getFieldData().getData().isEmpty())
                .map(field -> field.getFieldData().getField().getId())
                .collect(Collectors.toSet());
    }

    /**
     * Must be called for cluster invalidate events from other nodes to reach this node's listener.
     */
    @Override
    public void registerListener() {
        EventDispatcher.listen(ConversationSessionInvalidateCacheEvent.CONVERSATION_SESSION_INVALIDATE_CACHE_EVENT, sessionInvalidateCacheListener);
    }

    @Override
    public void unregisterListener() {
        EventDispatcher.stopListen(sessionInvalidateCacheListener);
    }

    /**
     * Lombok generates the getters, setters, equals and hashCode. isEmpty ignores the session id,
     * so a bean holding only the session id counts as empty and triggers the next fallback in
     * checkAndGetResumeSessionInfo.
     */
    @Data
    private static class ResumeSessionInfoBean {
        /**
         * 只要其中一个有值,则不为空
         */
        private String sessionId;
        @Nullable
        private String tagId;
        private String subjectId;

        public boolean isEmpty() {
            return StringUtils.isEmpty(tagId) && StringUtils.isEmpty(subjectId);
        }
    }
}
