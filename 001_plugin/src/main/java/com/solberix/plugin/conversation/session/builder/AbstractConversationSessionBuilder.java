/*
 * Builds a conversation session for a list of subjects in fixed steps that subclasses run in order
 * from buildSession. Collaborators come from ConversationContext when the object is built. Each
 * step fills instance fields that later steps read. openAIChatSession sets aiChatSession, whose id
 * buildSubjectInfos and closeAIChatSession need. buildSubjectInfos fills availableSubjectInfos and
 * residentMemorySize, which generateUserProfile and buildConversationSession then read. The
 * aiFunction given at construction goes to every connector call made here.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.bean.session.AIChatSession;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.config.PredictConfig;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.loadbalance.ConnectorLoadBalancer;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.param.ConversationParamBean;
import com.solberix.plugin.conversation.param.ParamProvider;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.WordIndexPersistence;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.service.UserProfileService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSession;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionWordIndexCache;
import com.solberix.plugin.conversation.session.index.SubjectWordIndexManager;
import com.solberix.plugin.conversation.session.index.matcher.RecommendWordMatcher;
import com.solberix.plugin.conversation.session.listener.FineSessionListenerManager;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryChecker;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the shared, mutable build state, so the steps must run in order on one instance. If a step
 * runs before the one that sets its inputs, a field is still null and the step throws
 * NullPointerException.
 */
public abstract class AbstractConversationSessionBuilder implements ConversationSessionBuilder {
    protected final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    protected final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    protected final SubjectWordIndexManager subjectWordIndexManager = ConversationContext.getBean(SubjectWordIndexManager.class);
    protected final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    protected final SubjectPreloadService subjectPreLoadService = ConversationContext.getBean(SubjectPreloadService.class);
    /**
     * The cache and persistence come from enum entries and are cast to their concrete types. A
     * different type in the entry throws ClassCastException while the builder is being
     * constructed.
     */
    protected final SessionWordIndexCache sessionWordIndexCache = (SessionWordIndexCache) ConversationSessionCacheManager.INDEX.getCache();
    protected final WordIndexPersistence subjectIndexPersistence = (WordIndexPersistence) ConversationPersistenceManager.INDEX.getPersistence();
    protected final ParamProvider paramProvider = ConversationContext.getBean(ParamProvider.class);
    protected final UserProfileService userProfileService = ConversationContext.getBean(UserProfileService.class);
    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    protected final PredictConfig predictConfig = PredictConfig.getInstance();
    /**
     * Fixed at construction and passed to the connector by openAIChatSession, closeAIChatSession
     * and buildSubjectInfos.
     */
    private final AIFunction aiFunction;
    protected AIChatSession aiChatSession;
    protected SubjectSchemaBean subjectSchemaBean;
    protected RecommendWordMatcher recommendWordMatcher;
    protected final UserAuthority userAuthority;
    protected String sessionId;
    /**
     * Starts empty. No step in this class adds to it, so it reaches the session empty unless a
     * subclass fills it.
     */
    protected List<AnalysisPlanTriggersBean> analysisPlanTriggersBeans = new ArrayList<>();
    protected ConversationSessionUserProfileBean conversationSessionUserProfileBean;
    protected Map<String, List<PreLoadFieldConfigDTO>> preLoadFieldConfigDTOS = new HashMap<>();
    protected boolean enablePredictable;
    /**
     * The reference is stored as given, and subclasses may replace it before generateUserProfile
     * reads it.
     */
    protected List<String> availableSubjectIds;
    protected List<ConversationSubjectSessionInfo> availableSubjectInfos;
    protected final ConnectorLoadBalancer connectorLoadBalancer = ConversationContext.getBean(ConnectorLoadBalancer.class);
    protected final ConversationMemoryChecker conversationMemoryChecker = ConversationContext.getBean(ConversationMemoryChecker.class);
    protected boolean isPreload;
    /**
     * Sum of the per-subject resident sizes computed in buildSubjectInfos. It is 0 until then.
     */
    protected long residentMemorySize;


    /**
     * Defaults the function to CONVERSATION.
     */
    protected AbstractConversationSessionBuilder(List<String> availableSubjectIds, @NotNull UserAuthority userAuthority) {
        this(availableSubjectIds, userAuthority, AIFunction.CONVERSATION);
    }

    protected AbstractConversationSessionBuilder(List<String> availableSubjectIds, @NotNull UserAuthority userAuthority, AIFunction aiFunction) {
        this.availableSubjectIds = availableSubjectIds;
        this.userAuthority = userAuthority;
        this.aiFunction = aiFunction;
    }

    /**
     * Converts the user's params into a key-to-value map; a repeated key makes Collectors.toMap
     * throw IllegalStateException, and a null value throws NullPointerException. This happens
     * before any session is created.
     */
    protected void openAIChatSession() {
        Map<String, Object> paramValueMap = paramProvider.getParams(userAuthority).stream().collect(Collectors.toMap(ConversationParamBean::getKey, ConversationParamBean::getValue));
        // A random UUID becomes the chat session id used by every later connector call and by the
        // session itself.
        this.aiChatSession = new AIChatSession(UUID.randomUUID().toString());
        // The load balancer is optional. Registration happens before the connector opens so that
        // closeAIChatSession can undo both.
        if (this.connectorLoadBalancer != null) {
            this.connectorLoadBalancer.registerSession(this.aiChatSession.getChatSessionId());
        }
        aiConnector.openSession(availableSubjectIds, paramValueMap, this.aiChatSession.getChatSessionId(), aiFunction);
        FineLoggerFactory.getLogger().info("Open AI chat session: " + this.aiChatSession.getChatSessionId());
    }

    /**
     * Undoes openAIChatSession when a later build step fails: the balancer registration and the
     * connector session.
     */
    protected void closeAIChatSession() {
        // Precondition: openAIChatSession must already have set aiChatSession; otherwise this line
        // throws NullPointerException.
        if (this.connectorLoadBalancer != null) {
            this.connectorLoadBalancer.removeSession(this.aiChatSession.getChatSessionId());
        }
        aiConnector.closeSession(this.aiChatSession.getChatSessionId(), aiFunction);
    }

    /**
     * Must run after buildSubjectInfos, because it reads availableSubjectInfos. The schema list
     * keeps the same order as the subject infos.
     */
    protected void generateUserProfile() {
        List<SubjectSchemaBean> subjectSchemaBeans = availableSubjectInfos.stream().map(ConversationSubjectSessionInfo::getSchemaBean).collect(Collectors.toList());
        this.conversationSessionUserProfileBean = userProfileService.buildSessionUserProfile(userAuthority.getUserId(), availableSubjectIds, subjectSchemaBeans);
    }

    /**
     * Copies the global prediction switch at build time, so later config changes don't affect this
     * session.
     */
    protected void getPredictable() {
        this.enablePredictable = predictConfig.isEnable();
    }

    /**
     * Fetches the existing subject ids once and shares them across every subject's builder.
     * Produces one info per subject id, in input order. It needs aiChatSession, so
     * openAIChatSession must run first.
     */
    protected void buildSubjectInfos() {
        List<String> existSubjectIds = aiConnector.getExistSubjectIds(aiFunction);
        availableSubjectInfos = availableSubjectIds.stream().map(subjectId -> {
            List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = subjectPreLoadService.getPreLoadFieldConfigDTOs(subjectId);
            PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(subjectId);
            return new FineConversationSubjectSessionInfoBuilder(subjectId, userAuthority, this.aiChatSession.getChatSessionId(), preLoadFieldConfigDTOs, preloadSubject, existSubjectIds, aiFunction).build();
        }).collect(Collectors.toList());

        // Adds up the resident sizes; for example, infos of 100 and 250 give 350. An empty list
        // gives 0.
        this.residentMemorySize = availableSubjectInfos.stream()
                .mapToLong(ConversationSubjectSessionInfo::getResidentMemorySize)
                .sum();
    }

    protected void checkMemoryLimit() {
        conversationMemoryChecker.checkMemoryLimit();
    }

    /**
     * Listeners are fetched now, so listeners registered later are not attached. Every other
     * argument is the field's current value.
     */
    protected ConversationSession buildConversationSession() {
        return new FineConversationSession(
                this.aiChatSession.getChatSessionId(),
                this.userAuthority,
                FineSessionListenerManager.getListenerManager().getListeners(),
                this.analysisPlanTriggersBeans,
                this.conversationSessionUserProfileBean,
                this.availableSubjectInfos,
                this.enablePredictable,
                this.isPreload,
                this.residentMemorySize
        );
    }
}
