/*
 * Builds a conversation session over a temporary subject that is filled with data-center
 * dimensions and metrics for the requesting user. buildSession fixes the order of steps.
 * createTempSubject sets subjectId, subjectName and modelNameIdMap, which loadSubjectSchema then
 * reads. Authority is checked before the AI chat session opens, and trigger cutting needs that
 * session's id. The word index is stored and cached under the fixed key QA_DATA_CENTER_SUBJECT_ID
 * rather than the temporary subject id, so sessions share it.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.foundation.session.api.SessionManager;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.exception.session.dc.AIPreloadDCNotExistException;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.param.ConversationParamBean;
import com.solberix.plugin.conversation.repository.AnalysisPlanConfigRepo;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FineConversationDCSessionBuilder extends AbstractConversationSessionBuilder {


    /**
     * Both services are looked up from ConversationContext once, when the builder is constructed.
     */
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);
    private final AnalysisPlanConfigRepo analysisPlanConfigRepo = ConversationContext.getBean(AnalysisPlanConfigRepo.class);


    /**
     * Maps each model's transfer name to its model id; it is filled by createTempSubject and read
     * by loadSubjectSchema, which hits a null map if called first.
     */
    private Map<String, String> modelNameIdMap;

    /**
     * Name of the temporary subject; it stays null until createTempSubject runs.
     */
    private String subjectName;


    /**
     * The subjectId passed here is replaced by the temporary subject's id in createTempSubject.
     */
    public FineConversationDCSessionBuilder(@Nullable String subjectId, @Nullable String question, @NotNull UserAuthority userAuthority) {
        super(subjectId, question, userAuthority);
    }


    @Override
    protected void openAIChatSession() {
        // The session is refused unless the connector already knows the fixed data-center subject
        // id.
        List<String> authorizedSubjects = aiConnector.getExistSubjectIds();
        if (!authorizedSubjects.contains("QA_DATA_CENTER_SUBJECT_ID")) {
            throw new AIPreloadDCNotExistException();
        }
        // Parameters are gathered into a key-to-value map; Collectors.toMap throws on a duplicate
        // key or a null value.
        Map<String, Object> paramValueMap = paramProvider.getParams(userAuthority).stream().collect(Collectors.toMap(ConversationParamBean::getKey, ConversationParamBean::getValue));
        // The chat session is opened for the standardized form of the temporary subject id, so
        // createTempSubject must have run.
        this.aiChatSession = aiConnector.openSession(ConversationSubjectUtil.getStandardSubjectId(this.subjectId), paramValueMap);
    }


    @Override
    protected void loadSubjectSchema() {
        // The schema comes from the data-center service for this user, and its id and name are
        // then overwritten with the temporary subject's.
        this.subjectSchemaBean = dcManageService.getAuthorizedSubjectSchema(userAuthority);
        this.subjectSchemaBean.setSubjectId(subjectId);
        this.subjectSchemaBean.setSubjectName(subjectName);

        for (SubjectModelSchemaBean model : this.subjectSchemaBean.getModels()) {
            // A model whose name is not a key in modelNameIdMap gets a null transfer model id.
            model.setTransferModelId(modelNameIdMap.get(model.getModelName()));
        }
    }

    @Override
    protected void loadSubjectWordIndexMatcher() {
        SubjectWordIndexBean subjectIndexBean;
        Optional<SubjectWordIndexBean> subjectWordIndexBean = sessionWordIndexCache.getSessionCache("QA_DATA_CENTER_SUBJECT_ID");
        // On a cache hit the flag is set so the session listener counts a reference to this shared
        // index.
        if (subjectWordIndexBean.isPresent()) {
            subjectIndexBean = subjectWordIndexBean.get();
            this.isIndexSessionCacheUsed = true;
        } else {
            // On a cache miss the persisted index is tried next; only if none is persisted is it
            // rebuilt from the schema loaded earlier plus the aliases, then persisted for later
            // sessions.
            subjectIndexBean = subjectIndexPersistence.get("QA_DATA_CENTER_SUBJECT_ID").orElseGet(() -> {
                FineLoggerFactory.getLogger().info("Can not find subject index in cache, rebuilding ...");
                List<TableAliasesDTO> subjectAliases = conversationConfigService.getTableAliasesWithoutName("QA_DATA_CENTER_SUBJECT_ID");
                SubjectWordIndexBean newSubjectIndexBean = subjectWordIndexManager.buildSubjectWordIndex(this.subjectSchemaBean, subjectAliases, WordIndexType.DEFAULT, false, getPreLoadFieldConfigDTOs(subjectId));
                subjectIndexPersistence.persist(newSubjectIndexBean, "QA_DATA_CENTER_SUBJECT_ID");
                return newSubjectIndexBean;
            });
            // The flag records whether the session cache accepted the index; putSessionCache
            // returns false when the memory check rejects it, and then no reference is counted.
            this.isIndexSessionCacheUsed = sessionWordIndexCache.putSessionCache("QA_DATA_CENTER_SUBJECT_ID", subjectIndexBean);
        }
        this.recommendWordMatcher = subjectWordIndexManager.getSubjectWordIndexMatcher(subjectIndexBean, subjectIndexBean.getWordIndexType());

    }

    private void createTempSubject() {
        // The edit session is opened before the temporary subject is created, and its id is kept
        // in sessionId.
        this.sessionId = conversationSessionSubjectService.openSubjectEditSession();
        FineSubjectVO tempSubject = conversationSessionSubjectService.createTempSubject(this.userAuthority);
        this.subjectId = tempSubject.getId();
        this.subjectName = tempSubject.getName();
        try {
            List<BIBusinessModelIndexBean> modelIndexBeans = dcManageService.addDcDimensionAndMetricToSubject(this.subjectId, this.userAuthority);
            // Each returned model bean supplies one transfer-name-to-id pair; two beans with the
            // same transfer name make toMap throw.
            this.modelNameIdMap = modelIndexBeans.stream().collect(Collectors.toMap(BIBusinessModelIndexBean::getTransferName, BIBusinessModelIndexBean::getId));

            // The temporary subject id is also published as SUBJECT_ID on the current
            // SessionManager context.
            SessionManager.Current.setContextValue("SUBJECT_ID", this.subjectId);
        } catch (Exception e) {
            // Any exception from adding dimensions and metrics, checked or not, leaves as a
            // RuntimeException wrapping it.
            throw new RuntimeException(e);
        }

    }


    private void cutAnalysisPlanTriggers() {
        List<AnalysisPlanConfigBean> planConfigBeans = analysisPlanConfigRepo.findAll();
        List<AnalysisPlanTriggersBean> triggersBeans = planConfigBeans.stream().map((plan) -> {
            String configId = plan.getConfigId();
            List<QuerySentence> triggers = plan.getTriggers();
            // Each plan's trigger sentences are cut through the AI connector within the open chat
            // session, so this must run after openAIChatSession.
            List<QuerySentence> querySentenceList = triggers.stream().map(t -> aiConnector.cut(t, Collections.emptyList(), this.aiChatSession.getChatSessionId())).collect(Collectors.toList());
            AnalysisPlanTriggersBean analysisPlanTriggersBean = new AnalysisPlanTriggersBean();
            analysisPlanTriggersBean.setConfigId(configId);
            analysisPlanTriggersBean.setTriggers(querySentenceList);
            analysisPlanTriggersBean.setMainField(plan.getField());
            return analysisPlanTriggersBean;
        }).collect(Collectors.toList());
        // Results are appended to the inherited list, keeping whatever it already holds.
        this.analysisPlanTriggersBeans.addAll(triggersBeans);
    }

    @Override
    protected void getPredictable() {
        // Sample-value prediction is always off for data-center sessions.
        this.enablePredictable = false;
    }

    @Override
    public ConversationSubjectSession buildSession() {

        // create temp subject include warehouse tables
        createTempSubject();

        // load schema of tables saved in warehouse
        loadSubjectSchema();
        // check authority
        checkAuthority();

        // open session of ai interface
        openAIChatSession();

        // a step failing after the ai session opens closes that session
        try {
            // load default index of warehouse tables
            loadSubjectWordIndexMatcher();


            cutDomainQuestions();

            //cut AnalysisPlanTriggersBean
            cutAnalysisPlanTriggers();

            // open front end editing session
            openEditSession();

            //init report bean pool
            this.getReportPool();

            getPreLoadFieldConfigDTOS();

            // decide whether sample values of fields can be fetched
            getPredictable();
            // The session is assembled from everything the earlier steps set on the builder.
            return this.buildConversationSession();
        } catch (RuntimeException | Error e) {
            // The chat session is closed by its id, then the original throwable is rethrown
            // unchanged.
            aiConnector.closeSession(aiChatSession.getChatSessionId());
            throw e;
        }
    }


}
