/*
 * Builds a conversation session for the data center by creating a temporary subject, filling it
 * with the data center's dimensions and metrics, and presenting it as the only subject.
 * createTempSubject stores the new subject's id, name and a model-name-to-id map, which
 * loadSubjectSchema uses to relabel the user's authorized data center schema. The chat session
 * opens only if the connector knows the data center subject. The word index, trigger cuts and
 * domain questions are then built against it and wrapped into a single subject info. Predictions
 * are always disabled for this session.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.foundation.session.api.SessionManager;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;
import com.solberix.plugin.conversation.bean.session.AIChatSession;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.dto.preload.SubjectPreloadConfigDTO;
import com.solberix.plugin.conversation.exception.session.dc.AIPreloadDCNotExistException;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.param.ConversationParamBean;
import com.solberix.plugin.conversation.repository.AnalysisPlanConfigRepo;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.FineConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FineConversationDCSessionBuilder extends AbstractConversationSessionBuilder {
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);
    private final AnalysisPlanConfigRepo analysisPlanConfigRepo = ConversationContext.getBean(AnalysisPlanConfigRepo.class);
    protected final SubjectPreloadService subjectPreloadService = ConversationContext.getBean(SubjectPreloadService.class);
    protected final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    /**
     * Maps a model's transfer name to its id. createTempSubject fills it, and loadSubjectSchema
     * reads it.
     */
    private Map<String, String> modelNameIdMap;
    private String subjectName;
    /**
     * Null until createTempSubject stores the created temp subject's id here. The constructor
     * argument is not kept in this field.
     */
    private String subjectId;

    /**
     * Collections.singletonList accepts null, so a null subjectId gives a one-element list.
     * createTempSubject later replaces that list.
     */
    public FineConversationDCSessionBuilder(@Nullable String subjectId, @NotNull UserAuthority userAuthority) {
        super(Collections.singletonList(subjectId), userAuthority);
    }

    @Override
    protected void openAIChatSession() {
        // This check runs before any session state exists. If the data center subject is missing,
        // the exception leaves nothing to unregister or close.
        List<String> authorizedSubjects = aiConnector.getExistSubjectIds();
        if (!authorizedSubjects.contains("QA_DATA_CENTER_SUBJECT_ID")) {
            throw new AIPreloadDCNotExistException();
        }
        // Same param map as the base step; duplicate keys or null values throw here.
        Map<String, Object> paramValueMap = paramProvider.getParams(userAuthority).stream().collect(Collectors.toMap(ConversationParamBean::getKey, ConversationParamBean::getValue));
        this.aiChatSession = new AIChatSession(UUID.randomUUID().toString());
        if (this.connectorLoadBalancer != null) {
            this.connectorLoadBalancer.registerSession(this.aiChatSession.getChatSessionId());
        }
        // Opens the session for the standard form of the temp subject's id, not for
        // availableSubjectIds. It needs createTempSubject to have run first.
        aiConnector.openSession(Collections.singletonList(ConversationSubjectUtil.getStandardSubjectId(subjectId)), paramValueMap, this.aiChatSession.getChatSessionId());
    }

    private void createTempSubject() {
        // A random suffix keeps each build's temp subject distinct.
        String tempSubjectId = "QA_TEMP_" + RandomUtils.getUUID();
        // The edit session is opened before the subject is created, and its id is kept in
        // sessionId.
        this.sessionId = conversationSessionSubjectService.openSubjectEditSession(userAuthority, tempSubjectId);

        FineSubjectVO tempSubject = conversationSessionSubjectService.createTempSubject(userAuthority, tempSubjectId);
        // Later steps use the id from the returned subject.
        this.subjectId = tempSubject.getId();
        this.subjectName = tempSubject.getName();

        try {
            // Any exception here, including an IllegalStateException from duplicate transfer names
            // in toMap, is rethrown wrapped in a RuntimeException.
            List<BIBusinessModelIndexBean> modelIndexBeans = dcManageService.addDcDimensionAndMetricToSubject(this.subjectId, userAuthority);
            modelNameIdMap = modelIndexBeans.stream().collect(Collectors.toMap(BIBusinessModelIndexBean::getTransferName, BIBusinessModelIndexBean::getId));
            // Makes the new subject id visible to code running in the current SessionManager
            // session under "SUBJECT_ID".
            SessionManager.Current.setContextValue("SUBJECT_ID", this.subjectId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // generateUserProfile later reads this replaced list, so the profile is built for the temp
        // subject only.
        availableSubjectIds = Collections.singletonList(tempSubjectId);
    }

    /**
     * Needs createTempSubject first for subjectId, subjectName and modelNameIdMap. Otherwise the
     * loop throws NullPointerException on the map.
     */
    protected void loadSubjectSchema() {
        this.subjectSchemaBean = dcManageService.getAuthorizedSubjectSchema(userAuthority);
        this.subjectSchemaBean.setSubjectId(this.subjectId);
        this.subjectSchemaBean.setSubjectName(this.subjectName);
        for (SubjectModelSchemaBean model : this.subjectSchemaBean.getModels()) {
            // A model whose name is missing from the map gets a null id. For example, with the map
            // {"Sales"→"m1"}, model "Sales" gets "m1" and model "Cost" gets null.
            model.setTransferModelId(modelNameIdMap.get(model.getModelName()));
        }
    }

    protected void loadSubjectWordIndexMatcher() {
        // Rebuild and persist the data center index when neither cache nor persistence holds it
        SubjectWordIndexBean subjectIndexBean = sessionWordIndexCache.getSessionCache("QA_DATA_CENTER_SUBJECT_ID", e -> subjectIndexPersistence.get("QA_DATA_CENTER_SUBJECT_ID").orElseGet(() -> {
            // The rebuild reads this.subjectSchemaBean, so loadSubjectSchema must run before this
            // step.
            FineLoggerFactory.getLogger().info("Can not find subject index in cache, rebuilding ...");
            List<TableAliasesDTO> subjectAliases = conversationConfigService.getTableAliasesWithoutName("QA_DATA_CENTER_SUBJECT_ID");
            SubjectWordIndexBean subjectIndexBean1 = subjectWordIndexManager.buildSubjectWordIndex(this.subjectSchemaBean, subjectAliases, WordIndexType.DEFAULT, false, subjectPreLoadService.getPreLoadFieldConfigDTOs("QA_DATA_CENTER_SUBJECT_ID"));
            // Persisting the rebuilt index lets a later cache miss load it instead of rebuilding.
            subjectIndexPersistence.persist(subjectIndexBean1, "QA_DATA_CENTER_SUBJECT_ID");
            return subjectIndexBean1;
        }));

        // Uses the index's own type. An index loaded from persistence may carry a type other than
        // DEFAULT.
        this.recommendWordMatcher = subjectWordIndexManager.getSubjectWordIndexMatcher(subjectIndexBean, subjectIndexBean.getWordIndexType());
    }

    /**
     * Cuts every trigger of every stored analysis plan through the connector using the open chat
     * session id. It needs openAIChatSession first.
     */
    private void cutAnalysisPlanTriggers() {
        List<AnalysisPlanConfigBean> planConfigBeans = analysisPlanConfigRepo.findAll();
        List<AnalysisPlanTriggersBean> triggersBeans = planConfigBeans.stream().map(plan -> {
            String configId = plan.getConfigId();
            List<QuerySentence> triggers = plan.getTriggers();
            List<QuerySentence> querySentenceList = triggers.stream().map(t -> aiConnector.cut(t, Collections.emptyList(), this.aiChatSession.getChatSessionId(), "QA_DATA_CENTER_SUBJECT_ID")).collect(Collectors.toList());
            AnalysisPlanTriggersBean analysisPlanTriggersBean = new AnalysisPlanTriggersBean();
            analysisPlanTriggersBean.setConfigId(configId);
            analysisPlanTriggersBean.setTriggers(querySentenceList);
            analysisPlanTriggersBean.setMainField(plan.getField());
            return analysisPlanTriggersBean;
        }).collect(Collectors.toList());
        // The list is appended to, not replaced, so running this step twice would duplicate the
        // triggers.
        this.analysisPlanTriggersBeans.addAll(triggersBeans);
    }

    @Override
    protected void buildSubjectInfos() {
        // Reads the user's preload config and keeps only its data center field list.
        SubjectPreloadConfigDTO subjectPreLoadConfig = subjectPreloadService.getSubjectPreLoadConfig(userAuthority);
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = subjectPreLoadConfig.getDcFieldPreloadConfigList();

        // Needs recommendWordMatcher and subjectSchemaBean set first. This override leaves
        // residentMemorySize at 0, and the session receives that value.
        FineConversationSubjectSessionInfo sessionInfo = new FineConversationSubjectSessionInfo(subjectId, preLoadFieldConfigDTOs, recommendWordMatcher, subjectSchemaBean, getDomainQuestions(), getReportPool(), 0L, null);

        // A single info, so generateUserProfile sees exactly one schema.
        availableSubjectInfos = Collections.singletonList(sessionInfo);
    }

    /**
     * Entries with an empty key are dropped. Every other key, and each of its questions, becomes
     * one connector cut. For example, {"sales": [q1, q2]} costs 3 cuts and yields one
     * DomainQuestionBean.
     */
    protected List<DomainQuestionBean> getDomainQuestions() {
        Map<String, List<String>> domainQuestions = conversationConfigService.getDomainQuestions(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        return domainQuestions.entrySet().stream().filter(entry -> !StringUtils.isEmpty(entry.getKey())).map(entry -> {
            String standardSubjectId = ConversationSubjectUtil.getStandardSubjectId(subjectId);
            QuerySentence sentenceDTO = aiConnector.cut(QuerySentence.createSimpleSentence(entry.getKey(), standardSubjectId), Collections.emptyList(), this.aiChatSession.getChatSessionId(), standardSubjectId);
            List<QuerySentence> sentenceDTOS = entry.getValue().stream().map(question -> aiConnector.cut(QuerySentence.createSimpleSentence(question, standardSubjectId), Collections.emptyList(), this.aiChatSession.getChatSessionId(), standardSubjectId)).collect(Collectors.toList());
            return new DomainQuestionBean(sentenceDTO, sentenceDTOS);
        }).collect(Collectors.toList());
    }

    /**
     * Pools the reports covering every table id and model id in the loaded schema.
     */
    private FineReportPool getReportPool() {
        return conversationSubjectService.getReportPool(subjectId, userAuthority, subjectSchemaBean.findAllTableIds(), subjectSchemaBean.findAllModelIds(), null);
    }

    /**
     * Ignores PredictConfig and always disables prediction.
     */
    @Override
    protected void getPredictable() {
        this.enablePredictable = false;
    }

    @Override
    public ConversationSession buildSession() {
        // Order matters: schema before the chat session and index; the chat session before the
        // cuts and infos; infos before the profile. Memory is checked again once the connector
        // session is open; a step failing after that unregisters and closes the connector session.
        Future<ConversationSession> future = ConversationThreadPoolManager.SESSION_BUILDER.getConversationTreadPool().submit(() -> {
            // Memory is checked before any temp subject or session is created.
            checkMemoryLimit();
            createTempSubject();
            loadSubjectSchema();
            openAIChatSession();
            try {
                checkMemoryLimit();
                loadSubjectWordIndexMatcher();
                cutAnalysisPlanTriggers();
                buildSubjectInfos();
                getPredictable();
                generateUserProfile();
                return buildConversationSession();
            } catch (RuntimeException | Error e) {
                closeAIChatSession();
                throw e;
            }
        });
        // The caller blocks until the pooled task finishes or the wait times out.
        return ConcurrentUtils.futureGetWithTimeout(future);
    }
}
