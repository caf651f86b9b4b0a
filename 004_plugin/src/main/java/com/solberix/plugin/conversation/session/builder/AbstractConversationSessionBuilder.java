/*
 * Assembles a conversation subject session for one user from a subject id or a free-text question.
 * Each protected step fills shared instance fields: authority check, opening the AI chat session,
 * loading the user-filtered schema and word-index matcher, cutting domain questions, opening an
 * edit session, and fetching the report pool, preload field configs and predict flag.
 * buildConversationSession then packs those fields into a FineConversationSubjectSession. Step
 * order matters. The question path decides subjectId inside openAIChatSession. The word index and
 * report pool read subjectSchemaBean, and cutDomainQuestions and the final build need
 * aiChatSession.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.burger.api.response.configuration.subject.SubjectEditEnterReponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.conversation.bean.session.AIChatSession;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.config.PredictConfig;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectDTO;
import com.solberix.plugin.conversation.dto.SubjectPreloadConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.exception.AIUserAuthorityAbsentException;
import com.solberix.plugin.conversation.exception.session.AIPreloadSubjectNotExistException;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.param.ConversationParamBean;
import com.solberix.plugin.conversation.param.ParamProvider;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.persist.WordIndexPersistence;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.session.FineConversationSubjectSession;
import com.solberix.plugin.conversation.session.FineSessionListenerManager;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.session.cache.SessionWordIndexCache;
import com.solberix.plugin.conversation.session.index.SubjectWordIndexManager;
import com.solberix.plugin.conversation.session.index.matcher.RecommendWordMatcher;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.util.BIAdaptUtils;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractConversationSessionBuilder implements ConversationSessionBuilder {
    /**
     * Collaborators are looked up from ConversationContext once per builder instance, when the
     * instance is constructed.
     */
    protected final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    protected final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    protected final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    protected final SubjectWordIndexManager subjectWordIndexManager = ConversationContext.getBean(SubjectWordIndexManager.class);
    protected final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    protected final SubjectPreloadService subjectPreLoadService = ConversationContext.getBean(SubjectPreloadService.class);
    protected final ConversationAISchemaService aiSchemaService = ConversationContext.getBean(ConversationAISchemaService.class);
    /**
     * Cache and persistence instances are taken from the shared managers and cast to their
     * concrete types, so a manager entry of another type fails here with ClassCastException.
     */
    protected final SessionWordIndexCache sessionWordIndexCache = (SessionWordIndexCache) ConversationSessionCacheManager.INDEX.getCache();
    protected final SessionSubjectSchemaCache sessionSubjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
    protected final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
    protected final WordIndexPersistence subjectIndexPersistence = (WordIndexPersistence) ConversationPersistenceManager.INDEX.getPersistence();
    protected final ParamProvider paramProvider = ConversationContext.getBean(ParamProvider.class);
    protected final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    protected final PredictConfig predictConfig = PredictConfig.getInstance();


    /**
     * The fields below are mutable state written by the steps and read by
     * buildConversationSession; any a subclass skips reaches the session with its default value.
     */
    protected AIChatSession aiChatSession;
    protected List<DomainQuestionBean> domainQuestionBeans;
    protected String subjectId;
    protected SubjectSchemaBean subjectSchemaBean;
    protected EditSession editSession;
    protected final String question;
    protected RecommendWordMatcher recommendWordMatcher;
    protected final UserAuthority userAuthority;
    /**
     * Becomes true when the schema came from the session cache or putSessionCache returned true.
     * It stays false for subjects that are not preloaded.
     */
    private boolean isSchemaSessionCacheUsed;
    protected boolean isIndexSessionCacheUsed;
    protected String sessionId;
    /**
     * Starts empty, and no step in this class adds to it, so it reaches the session empty unless a
     * subclass fills it.
     */
    protected List<AnalysisPlanTriggersBean> analysisPlanTriggersBeans = new ArrayList<>();
    protected FineReportPool reportPool;
    protected List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS;
    protected boolean enablePredictable;

    /**
     * Both subjectId and question may be null, but openAIChatSession needs exactly one of them to
     * be non-empty.
     */
    protected AbstractConversationSessionBuilder(@Nullable String subjectId, @Nullable String question, @NotNull UserAuthority userAuthority) {
        this.subjectId = subjectId;
        this.question = question;
        this.userAuthority = userAuthority;
    }

    /**
     * Delegates the edit-permission check for this builder's userAuthority to UserAuthorityUtil.
     */
    protected void checkAuthority() {
        UserAuthorityUtil.checkEditUserAuthority(userAuthority);
    }

    /**
     * Opens the AI chat session in one of two ways: by the given subject id, or by letting the
     * connector pick a subject for the question among those the user is authorized for.
     */
    protected void openAIChatSession() {
        // Collectors.toMap throws IllegalStateException if two params share a key, and
        // NullPointerException if any value is null.
        final Map<String, Object> paramValueMap = paramProvider.getParams(userAuthority).stream().collect(Collectors.toMap(ConversationParamBean::getKey, ConversationParamBean::getValue));
        // Chosen only when question is empty and subjectId is set; the id is normalised with
        // getStandardSubjectId before opening.
        if (openSpecificSubject()) {
            aiChatSession = aiConnector.openSession(ConversationSubjectUtil.getStandardSubjectId(subjectId), paramValueMap);
        } else if (openSubjectWithQuestion()) {
            final List<String> authorizedSubjects = subjectPreLoadService.getAuthorizedSubjects(userAuthority);
            aiChatSession = aiConnector.openSession(question, authorizedSubjects, paramValueMap);
            // Overwrites subjectId with the subject the connector chose, so every later step works
            // on that subject.
            subjectId = aiChatSession.getSubjectId();
            List<String> existSubjectIds = aiConnector.getExistSubjectIds();
            // The chat session is closed before each throw, so a rejected subject does not leave
            // an open session on the connector.
            if (!existSubjectIds.contains(subjectId)) {
                aiConnector.closeSession(aiChatSession.getChatSessionId());
                throw new AIPreloadSubjectNotExistException(subjectId);
            }
            // Rejects an empty chosen subject, or one outside the user's authorized list, with
            // AIUserAuthorityAbsentException.
            if (StringUtils.isEmpty(subjectId) || !authorizedSubjects.contains(subjectId)) {
                aiConnector.closeSession(aiChatSession.getChatSessionId());
                throw new AIUserAuthorityAbsentException();
            }
        } else {
            // Reached when both question and subjectId are empty, or when both are set.
            throw new RuntimeException("Question and subject id can not be empty when building session !");
        }
    }

    private boolean openSubjectWithQuestion() {
        return !StringUtils.isEmpty(question) && StringUtils.isEmpty(subjectId);
    }

    private boolean openSpecificSubject() {
        return StringUtils.isEmpty(question) && !StringUtils.isEmpty(subjectId);
    }

    /**
     * Sets subjectSchemaBean to the subject's schema, keeping only the fields userAuthority may
     * see. Preloaded subjects go through three tiers: session cache, then persistence, then a full
     * load.
     */
    protected void loadSubjectSchema() {
        // A subject counts as preloaded when any entry from PreloadSubjectRepo has an equal id;
        // subjectId must be non-null here.
        if (preloadSubjectRepo.getAllWithoutFields().stream().anyMatch(s -> subjectId.equals(s.getSubjectId()))) {
            List<String> existSubjectIds = aiConnector.getExistSubjectIds();
            if (!existSubjectIds.contains(subjectId)) {
                throw new AIPreloadSubjectNotExistException(subjectId);
            }
            // The cache holds the unfiltered schema, so field filtering is redone for every user
            // on each hit.
            Optional<SubjectSchemaBean> schemaBean = sessionSubjectSchemaCache.getSessionCache(subjectId);
            if (schemaBean.isPresent()) {
                subjectSchemaBean = BIAdaptUtils.filterAuthorizedFields(schemaBean.get(), userAuthority);
                isSchemaSessionCacheUsed = true;
            } else {
                Optional<SubjectSchemaBean> subjectSchemaBeanOptional = subjectSchemaPersistence.get(subjectId);
                if (subjectSchemaBeanOptional.isPresent()) {
                    SubjectSchemaBean allSubjectSchemaBean = subjectSchemaBeanOptional.get();
                    subjectSchemaBean = BIAdaptUtils.filterAuthorizedFields(allSubjectSchemaBean, userAuthority);
                    // The unfiltered schema is cached so that other users can filter it for their
                    // own authority; the flag takes whatever putSessionCache returns.
                    isSchemaSessionCacheUsed = sessionSubjectSchemaCache.putSessionCache(subjectId, allSubjectSchemaBean);
                } else {
                    FineLoggerFactory.getLogger().info("Subject schema not in preload cache, loading subject schema ! Subject id is " + subjectId);
                    // Loads with a constructed admin authority so that every field is present
                    // before it is registered, persisted, cached and filtered for this user.
                    SubjectSchemaBean allSubjectSchemaBean = conversationSubjectService.loadAllSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
                    aiSchemaService.loadSubjectSchema(allSubjectSchemaBean, userAuthority);
                    subjectSchemaPersistence.persist(allSubjectSchemaBean, subjectId);
                    subjectSchemaBean = BIAdaptUtils.filterAuthorizedFields(allSubjectSchemaBean, userAuthority);
                    isSchemaSessionCacheUsed = sessionSubjectSchemaCache.putSessionCache(subjectId, allSubjectSchemaBean);
                }
            }
        } else {
            // Subjects that are not preloaded are reloaded on every build and never cached or
            // persisted here.
            SubjectSchemaBean allFieldsSubjectSchemaBean = conversationSubjectService.loadAllSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
            subjectSchemaBean = BIAdaptUtils.filterAuthorizedFields(allFieldsSubjectSchemaBean, userAuthority);
            aiSchemaService.loadSubjectSchema(allFieldsSubjectSchemaBean, userAuthority);
        }

    }

    /**
     * Builds recommendWordMatcher from the subject's word index, using the same preloaded-or-not
     * split and cache tiers as the schema. Any exception is only logged, which leaves
     * recommendWordMatcher unchanged, null on a fresh builder.
     */
    protected void loadSubjectWordIndexMatcher() {
        try {
            SubjectWordIndexBean subjectIndexBean;
            if (preloadSubjectRepo.getAllWithoutFields().stream().anyMatch(s -> subjectId.equals(s.getSubjectId()))) {
                Optional<SubjectWordIndexBean> subjectWordIndexBean = sessionWordIndexCache.getSessionCache(subjectId);
                if (subjectWordIndexBean.isPresent()) {
                    subjectIndexBean = subjectWordIndexBean.get();
                    isIndexSessionCacheUsed = true;
                } else {
                    // On a persistence miss, the index is rebuilt from subjectSchemaBean, so
                    // loadSubjectSchema must have run first. The rebuilt index is persisted before
                    // being cached.
                    subjectIndexBean = subjectIndexPersistence.get(subjectId).orElseGet(() -> {
                        FineLoggerFactory.getLogger().info("Can not find subject index in cache, rebuilding ...");
                        List<TableAliasesDTO> subjectAliases = conversationConfigService.getTableAliasesWithoutName(subjectId);
                        // The preload field configs come from getPreLoadFieldConfigDTOs, which
                        // reads them with admin authority.
                        SubjectWordIndexBean newSubjectIndexBean = subjectWordIndexManager.buildSubjectWordIndex(subjectSchemaBean, subjectAliases, WordIndexType.DEFAULT, false, getPreLoadFieldConfigDTOs(subjectId));
                        subjectIndexPersistence.persist(newSubjectIndexBean, subjectId);
                        return newSubjectIndexBean;
                    });
                    isIndexSessionCacheUsed = sessionWordIndexCache.putSessionCache(subjectId, subjectIndexBean);
                }
            } else {
                List<TableAliasesDTO> subjectAliases = conversationConfigService.getTableAliasesWithoutName(subjectId);
                // Non-preloaded subjects get a freshly built index with no preload field configs;
                // it is neither persisted nor cached, so isIndexSessionCacheUsed keeps its value.
                subjectIndexBean = subjectWordIndexManager.buildSubjectWordIndex(subjectSchemaBean, subjectAliases, WordIndexType.DEFAULT, true, Collections.emptyList());
            }
            // The matcher is chosen by the index's own stored type, not by WordIndexType.DEFAULT.
            recommendWordMatcher = subjectWordIndexManager.getSubjectWordIndexMatcher(subjectIndexBean, subjectIndexBean.getWordIndexType());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get preload subject word index error, subject id is : " + subjectId, e);
        }
    }

    /**
     * Returns the field preload config of the first subject entry whose id equals subjectId and
     * whose config and field list are both non-null. It returns an empty list when no entry
     * matches, and reads the preload config with admin authority.
     */
    protected List<PreLoadFieldConfigDTO> getPreLoadFieldConfigDTOs(String subjectId) {
        SubjectPreloadConfigDTO subjectPreLoadConfig = subjectPreLoadService.getSubjectPreLoadConfig(UserAuthorityUtil.constructAdminAuthority());
        Optional<PreLoadSubjectDTO> optionalPreLoadSubjectDTO = subjectPreLoadConfig.getSubjects().stream()
                .filter(s -> com.fr.stable.StringUtils.equals(s.getSubjectId(), subjectId)
                        && s.getConfig() != null
                        && s.getConfig().getFieldsPreloadConfig() != null)
                .findFirst();
        if (optionalPreLoadSubjectDTO.isPresent()) {
            PreLoadSubjectConfigDTO preLoadSubjectDTOConfig = optionalPreLoadSubjectDTO.get().getConfig();
            // The stream filter already guaranteed a non-null config, so this assert cannot fail.
            assert preLoadSubjectDTOConfig != null;
            return preLoadSubjectDTOConfig.getFieldsPreloadConfig();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Turns the configured domain questions into DomainQuestionBeans by having the AI connector
     * cut each text within the open chat session. Entries with an empty key are skipped.
     */
    protected void cutDomainQuestions() {
        Map<String, List<String>> domainQuestions = conversationConfigService.getDomainQuestions(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        domainQuestionBeans = domainQuestions.entrySet().stream().filter(entry -> !StringUtils.isEmpty(entry.getKey()))
                .map(entry -> {
                    // One cut call per key plus one per listed question, so a key with three
                    // questions costs four calls; aiChatSession must already be open.
                    QuerySentence sentenceDTO = aiConnector.cut(QuerySentence.createSimpleSentence(entry.getKey(), ConversationSubjectUtil.getStandardSubjectId(subjectId)), Collections.emptyList(), aiChatSession.getChatSessionId());
                    List<QuerySentence> sentenceDTOS = entry.getValue().stream().map(question -> aiConnector.cut(QuerySentence.createSimpleSentence(question, ConversationSubjectUtil.getStandardSubjectId(subjectId)), Collections.emptyList(), aiChatSession.getChatSessionId())).collect(Collectors.toList());
                    return new DomainQuestionBean(sentenceDTO, sentenceDTOS);
                }).collect(Collectors.toList());
    }

    /**
     * Opens a subject edit session for this user and keeps its session id and edit key. sessionId
     * is passed as it stands, and this class never assigns it.
     */
    protected void openEditSession() {
        SubjectEditEnterReponseBean subjectEditSessionBean = conversationSessionSubjectService.openEditSession(userAuthority, subjectId, sessionId);
        editSession = new EditSession();
        editSession.setEditSessionId(subjectEditSessionBean.getSessionId());
        editSession.setEditKeyId(subjectEditSessionBean.getEditKey());
    }

    /**
     * Needs subjectSchemaBean loaded, because the table and model ids come from it.
     */
    protected void getReportPool() {
        reportPool = conversationSubjectService.getReportPool(subjectId, userAuthority, subjectSchemaBean.findAllTableIds(), subjectSchemaBean.findAllModelIds(), null);

    }

    /**
     * Fills preLoadFieldConfigDTOS using the caller's authority, unlike getPreLoadFieldConfigDTOs.
     * DC subjects take the shared DC field list. Other subjects take their matching entry's field
     * config, or an empty list when there is no entry or it has no config.
     */
    protected void getPreLoadFieldConfigDTOS() {
        SubjectPreloadConfigDTO subjectPreLoadConfig = subjectPreLoadService.getSubjectPreLoadConfig(userAuthority);
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            preLoadFieldConfigDTOS = subjectPreLoadConfig.getDcFieldPreloadConfigList();
        } else {
            Optional<PreLoadSubjectDTO> optionalPreLoadSubjectDTO = subjectPreLoadConfig.getSubjects().stream().filter(preLoadSubjectDTO -> StringUtils.equals(preLoadSubjectDTO.getSubjectId(), subjectId)).findFirst();
            if (optionalPreLoadSubjectDTO.isPresent()) {
                PreLoadSubjectConfigDTO config = optionalPreLoadSubjectDTO.get().getConfig();
                if (config != null) {
                    preLoadFieldConfigDTOS = config.getFieldsPreloadConfig();
                } else {
                    preLoadFieldConfigDTOS = Collections.emptyList();
                }
            } else {
                preLoadFieldConfigDTOS = Collections.emptyList();
            }
        }

    }

    /**
     * Copies the global predict switch into the session state.
     */
    protected void getPredictable() {
        enablePredictable = predictConfig.isEnable();
    }

    /**
     * Packs the collected fields into the session; aiChatSession must be set, and listeners are
     * read from FineSessionListenerManager at this moment.
     */
    protected ConversationSubjectSession buildConversationSession() {
        return new FineConversationSubjectSession(
                aiChatSession.getChatSessionId(),
                subjectId,
                subjectSchemaBean,
                editSession,
                userAuthority.getUserId(),
                FineSessionListenerManager.getListenerManager().getListeners(),
                domainQuestionBeans,
                recommendWordMatcher,
                isSchemaSessionCacheUsed,
                isIndexSessionCacheUsed,
                analysisPlanTriggersBeans,
                reportPool,
                preLoadFieldConfigDTOS,
                enablePredictable);
    }

}
