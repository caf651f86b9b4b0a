/*
 * Shared machinery for building a ConversationChatSession step by step from a list of subject ids
 * and a user's authority. Service beans are looked up from ConversationContext when the builder is
 * created. Each step fills protected fields that later steps read, so subclasses must call the
 * steps in order: openAIChatSession first, since buildSubjectInfos uses the chat session id, then
 * buildSubjectInfos before generateUserProfile, and buildConversationSession last to package the
 * collected state. closeAIChatSession reverses openAIChatSession when a later step fails.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.bean.session.AIChatSession;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.config.PredictConfig;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.loadbalance.ConnectorLoadBalancer;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.param.ConversationParamBean;
import com.solberix.plugin.conversation.param.ParamProvider;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.service.UserProfileService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.listener.FineSessionListenerManager;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryChecker;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractConversationSessionBuilder implements ConversationSessionBuilder {
    protected final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    protected final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    protected final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    protected final PreloadService preLoadService = ConversationContext.getBean(PreloadService.class);
    protected final ParamProvider paramProvider = ConversationContext.getBean(ParamProvider.class);
    protected final UserProfileService userProfileService = ConversationContext.getBean(UserProfileService.class);
    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);

    protected final PredictConfig predictConfig = PredictConfig.getInstance();

    /**
     * The AI function used by the connector calls: CONVERSATION unless the second constructor
     * supplies another.
     */
    private final AIFunction aiFunction;


    protected AIChatSession aiChatSession;

    protected SubjectSchemaBean subjectSchemaBean;

    protected final UserAuthority userAuthority;

    /**
     * Requested session id. When it is null or empty, openAIChatSession generates a random UUID
     * instead.
     */
    protected String sessionId;

    /**
     * Starts empty. Subclasses may append trigger beans, which are passed unchanged into the built
     * session.
     */
    protected List<AnalysisPlanTriggersBean> analysisPlanTriggersBeans = new ArrayList<>();

    protected ConversationSessionUserProfileBean conversationSessionUserProfileBean;

    protected Map<String, List<PreLoadFieldConfigDTO>> preLoadFieldConfigDTOS = new HashMap<>();

    protected boolean enablePredictable;

    protected List<String> availableSubjectIds;

    protected List<ConversationSubjectSessionInfo> availableSubjectInfos;

    /**
     * May be null because it is looked up with getBeanIfPresent, and each use checks for null
     * first.
     */
    protected final ConnectorLoadBalancer connectorLoadBalancer = ConversationContext.getBeanIfPresent(ConnectorLoadBalancer.class);
    protected final ConversationMemoryChecker conversationMemoryChecker = ConversationContext.getBean(ConversationMemoryChecker.class);

    protected boolean isPreload;

    /**
     * Sum of the resident memory sizes of the subject infos, set by buildSubjectInfos and passed
     * to the built session.
     */
    protected long residentMemorySize;

    /**
     * Fixes the AI function to CONVERSATION and keeps the caller's session id, which may be null.
     */
    protected AbstractConversationSessionBuilder(List<String> availableSubjectIds, @NotNull UserAuthority userAuthority, String sessionId) {
        this.availableSubjectIds = availableSubjectIds;
        this.userAuthority = userAuthority;
        this.aiFunction = AIFunction.CONVERSATION;
        this.sessionId = sessionId;
    }

    /**
     * Leaves sessionId unset, so sessions built this way always get a generated UUID.
     */
    protected AbstractConversationSessionBuilder(List<String> availableSubjectIds, @NotNull UserAuthority userAuthority, AIFunction aiFunction) {
        this.availableSubjectIds = availableSubjectIds;
        this.userAuthority = userAuthority;
        this.aiFunction = aiFunction;
    }

    protected void openAIChatSession() {
        // Collectors.toMap throws if two parameters share a key or a value is null, so such
        // parameters fail the build.
        Map<String, Object> paramValueMap = paramProvider.getParams(userAuthority).stream()
                .collect(Collectors.toMap(ConversationParamBean::getKey, ConversationParamBean::getValue));
        String newSessionId = StringUtils.isEmpty(sessionId) ? UUID.randomUUID().toString() : sessionId;
        this.aiChatSession = new AIChatSession(newSessionId);
        if (connectorLoadBalancer != null) {
            connectorLoadBalancer.registerSession(aiChatSession.getChatSessionId());
        }
        aiConnector.openSession(getAISubjectIds(), paramValueMap, aiChatSession.getChatSessionId(), aiFunction);
        FineLoggerFactory.getLogger().info("Open AI chat session: " + aiChatSession.getChatSessionId());
    }

    /**
     * Undoes openAIChatSession when a later build step fails: the balancer registration and the AI
     * session.
     */
    protected void closeAIChatSession() {
        if (connectorLoadBalancer != null) {
            connectorLoadBalancer.removeSession(aiChatSession.getChatSessionId());
        }
        aiConnector.closeSession(aiChatSession.getChatSessionId(), aiFunction);
    }

    /**
     * Subject ids the AI session is opened with: the available ones, unless a builder maps them.
     */
    protected List<String> getAISubjectIds() {
        return availableSubjectIds;
    }

    protected void generateUserProfile() {
        // Requires buildSubjectInfos to have run first, because availableSubjectInfos is null
        // before that and would throw here.
        List<SubjectSchemaBean> subjectSchemaBeans = availableSubjectInfos.stream()
                .map(ConversationSubjectSessionInfo::getSchemaBean)
                .collect(Collectors.toList());
        conversationSessionUserProfileBean = userProfileService.buildSessionUserProfile(
                userAuthority.getUserId(), availableSubjectIds, subjectSchemaBeans);
    }

    protected void getPredictable() {
        // Copies the global prediction switch from PredictConfig. Subclasses may override this
        // step.
        enablePredictable = predictConfig.isEnable();
    }


    protected void buildSubjectInfos() {
        // Existing subject ids are fetched once and shared by every per-subject info builder
        // instead of being fetched per subject.
        List<String> existSubjectIds = aiConnector.getExistSubjectIds(aiFunction);
        this.availableSubjectInfos = availableSubjectIds.stream().map(e -> {
            List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = preLoadService.getPreLoadFieldConfigDTOs(e);
            PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(e);
            // Each info is tied to the open chat session, so openAIChatSession must already have
            // set aiChatSession.
            return new FineConversationSubjectSessionInfoBuilder(e, userAuthority, aiChatSession.getChatSessionId(), preLoadFieldConfigDTOs, preloadSubject, existSubjectIds, aiFunction).build();
        }).collect(Collectors.toList());
        // For example, two subjects reporting 100 and 250 give a residentMemorySize of 350.
        this.residentMemorySize = availableSubjectInfos.stream().mapToLong(ConversationSubjectSessionInfo::getResidentMemorySize).sum();
    }


    protected void checkMemoryLimit() {
        // Delegates to ConversationMemoryChecker. The shown builders call it both before and after
        // opening the AI session, so a build can stop here at either point.
        conversationMemoryChecker.checkMemoryLimit();
    }

    protected ConversationChatSession buildConversationSession() {
        // Listeners are read from FineSessionListenerManager at this point, so the session gets
        // the ones registered when it is built.
        return new ConversationChatSession(
                this.aiChatSession.getChatSessionId(),
                userAuthority,
                FineSessionListenerManager.getListenerManager().getListeners(),
                analysisPlanTriggersBeans,
                conversationSessionUserProfileBean,
                availableSubjectInfos,
                enablePredictable,
                isPreload,
                residentMemorySize);
    }

}
