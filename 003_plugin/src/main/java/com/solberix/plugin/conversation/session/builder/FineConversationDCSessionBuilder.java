/*
 * Builds a conversation session over a temporary subject filled with the user's data-center
 * dimensions and metrics, not over existing subjects. buildSession runs the steps on the session
 * builder pool. It creates the temporary subject, loads the user's authorized data-center schema
 * and relabels it with that subject's id, name and model ids, and opens the AI session only if the
 * connector knows the data-center subject. It then cuts analysis-plan trigger sentences, builds
 * one subject info, turns prediction off and builds the user profile. The steps pass results
 * through fields, so their order matters.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.foundation.session.api.SessionManager;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;
import com.solberix.plugin.conversation.bean.session.AIChatSession;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadConfigDTO;
import com.solberix.plugin.conversation.exception.session.dc.AIPreloadDCNotExistException;
import com.solberix.plugin.conversation.param.ConversationParamBean;
import com.solberix.plugin.conversation.repository.AnalysisPlanConfigRepo;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.FineConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.RandomUtils;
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
    protected final PreloadService preloadService = ConversationContext.getBean(PreloadService.class);
    protected final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);

    /**
     * Maps each model's transfer name to its model index id. Filled by createTempSubject and read
     * by loadSubjectSchema.
     */
    private Map<String, String> modelNameIdMap;
    private String subjectName;
    /**
     * Set only by createTempSubject from the created subject. The constructor's subjectId goes
     * into availableSubjectIds, not into this field.
     */
    private String subjectId;

    public FineConversationDCSessionBuilder(@Nullable String subjectId, @NotNull UserAuthority userAuthority, String sessionId) {
        super(Collections.singletonList(subjectId), userAuthority, sessionId);
    }

    @Override
    protected void openAIChatSession() {
        // Fails the build with AIPreloadDCNotExistException unless the connector lists the
        // data-center subject id among its existing subjects.
        List<String> authorizedSubjects = aiConnector.getExistSubjectIds();
        if (!authorizedSubjects.contains("QA_DATA_CENTER_SUBJECT_ID")) {
            throw new AIPreloadDCNotExistException();
        }
        Map<String, Object> paramValueMap = paramProvider.getParams(userAuthority).stream()
                .collect(Collectors.toMap(ConversationParamBean::getKey, ConversationParamBean::getValue));
        String newSessionId = StringUtils.isEmpty(sessionId) ? UUID.randomUUID().toString() : sessionId;
        this.aiChatSession = new AIChatSession(newSessionId);
        if (connectorLoadBalancer != null) {
            connectorLoadBalancer.registerSession(aiChatSession.getChatSessionId());
        }
        // Opens the AI session on the standard form of the temporary subject's id, taken from
        // ConversationSubjectUtil, rather than on availableSubjectIds.
        aiConnector.openSession(Collections.singletonList(ConversationSubjectUtil.getStandardSubjectId(subjectId)), paramValueMap, aiChatSession.getChatSessionId());
    }

    private void createTempSubject() {
        String tempSubjectId = "QA_TEMP_" + RandomUtils.getUUID();
        // An edit session is opened for the generated id before the subject is created. Failures
        // in these two calls propagate unwrapped.
        conversationSessionSubjectService.openSubjectEditSession(userAuthority, tempSubjectId);
        FineSubjectVO tempSubject = conversationSessionSubjectService.createTempSubject(userAuthority, tempSubjectId);
        this.subjectId = tempSubject.getId();
        this.subjectName = tempSubject.getName();
        try {
            List<BIBusinessModelIndexBean> modelIndexBeans = dcManageService.addDcDimensionAndMetricToSubject(subjectId, userAuthority);
            // Collectors.toMap throws IllegalStateException if two returned models share a
            // transfer name.
            this.modelNameIdMap = modelIndexBeans.stream().collect(Collectors.toMap(BIBusinessModelIndexBean::getTransferName, BIBusinessModelIndexBean::getId));
            // Records the new subject's id in the current session context under SUBJECT_ID.
            SessionManager.Current.setContextValue("SUBJECT_ID", subjectId);
        } catch (Exception e) {
            // Checked and unchecked failures from the data-center calls both leave as a
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
        // Replaces the constructor's subject list with the generated temporary id, which
        // generateUserProfile later passes on.
        this.availableSubjectIds = Collections.singletonList(tempSubjectId);

    }

    protected void loadSubjectSchema() {
        // Needs createTempSubject to run first: the schema is renamed to the temporary subject,
        // and its models get ids from modelNameIdMap.
        subjectSchemaBean = dcManageService.getAuthorizedSubjectSchema(userAuthority);
        subjectSchemaBean.setSubjectId(subjectId);
        subjectSchemaBean.setSubjectName(subjectName);
        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
            // A model whose name is not in the map gets a null transfer model id.
            model.setTransferModelId(modelNameIdMap.get(model.getModelName()));
        }
    }






    private void cutAnalysisPlanTriggers() {
        // Every stored analysis plan is processed, not only the ones for this subject.
        List<AnalysisPlanConfigBean> planConfigBeans = analysisPlanConfigRepo.findAll();
        List<AnalysisPlanTriggersBean> triggersBeans = planConfigBeans.stream().map(plan -> {
            String configId = plan.getConfigId();
            List<QuerySentence> triggers = plan.getTriggers();
            // The AI connector cuts each trigger within the open chat session against the
            // data-center subject, so openAIChatSession must already have run.
            List<QuerySentence> querySentenceList = triggers.stream()
                    .map(t -> aiConnector.cut(t, Collections.emptyList(), aiChatSession.getChatSessionId(), "QA_DATA_CENTER_SUBJECT_ID"))
                    .collect(Collectors.toList());
            AnalysisPlanTriggersBean analysisPlanTriggersBean = new AnalysisPlanTriggersBean();
            analysisPlanTriggersBean.setConfigId(configId);
            analysisPlanTriggersBean.setTriggers(querySentenceList);
            analysisPlanTriggersBean.setMainField(plan.getField());
            return analysisPlanTriggersBean;
        }).collect(Collectors.toList());
        // Appends rather than replaces, so these triggers join any already in the list.
        this.analysisPlanTriggersBeans.addAll(triggersBeans);
    }

    @Override
    protected void buildSubjectInfos() {
        PreloadConfigDTO subjectPreLoadConfig = preloadService.getSubjectPreLoadConfig(userAuthority);
        // The field preload configs come from the user's data-center preload settings, not from
        // the per-subject lookup the base class uses.
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = subjectPreLoadConfig.getDcFieldPreloadConfigList();
        // A resident memory size of 0 is passed for the info, and residentMemorySize stays at its
        // default of 0 for the session.
        FineConversationSubjectSessionInfo sessionInfo = new FineConversationSubjectSessionInfo(
                subjectId,
                preLoadFieldConfigDTOs,
                subjectSchemaBean,
                getReportPool(),
                0L,
                null);
        this.availableSubjectInfos = Collections.singletonList(sessionInfo);
    }

    private FineReportPool getReportPool() {
        // Uses the table and transfer model ids from subjectSchemaBean, so loadSubjectSchema must
        // have run first.
        return conversationSubjectService.getReportPool(subjectId, userAuthority, subjectSchemaBean.findAllTableIds(), subjectSchemaBean.findAllDCTransferModelIds(), null);
    }


    @Override
    protected void getPredictable() {
        // Prediction stays off for data-center sessions whatever PredictConfig says.
        enablePredictable = false;
    }

    @Override
    public ConversationChatSession buildSession() {
        // The steps run on the session builder pool while the caller waits with a timeout. Memory
        // is checked again after the AI session opens, so the limit can still stop the build
        // before triggers and subject infos are loaded; a step failing after the AI session opens
        // unregisters and closes that session.
        Future<ConversationChatSession> future = ConversationThreadPoolManager.SESSION_BUILDER.getConversationTreadPool().submit(() -> {
            checkMemoryLimit();
            // These steps run before openAIChatSession and outside the try, because no AI session
            // exists yet to close if they fail.
            createTempSubject();
            loadSubjectSchema();
            openAIChatSession();
            try {
                checkMemoryLimit();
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
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

}
