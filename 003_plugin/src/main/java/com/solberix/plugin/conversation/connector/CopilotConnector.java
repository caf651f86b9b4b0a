package com.solberix.plugin.conversation.connector;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.bean.chat.AIDSLResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentClassifyResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.copilot.AnomalySerialDataBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.copilot.SchemaLinkResponse;
import com.solberix.plugin.conversation.bean.copilot.SubjectInfo;
import com.solberix.plugin.conversation.bean.copilot.SubjectSelectResponseBean;
import com.solberix.plugin.conversation.bean.copilot.TableFieldAliasesBean;
import com.solberix.plugin.conversation.bean.outlier.OutlierFieldDataBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.PredictionData;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Copilot连接器
 */
public interface CopilotConnector {

    /**
     * 生成字段别名
     */
    List<TableFieldAliasesBean> getTableFieldAliases(List<TableFieldAliasesBean> tableFieldAliasesList, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean);

    /**
     * Unlike getTableFieldAliases, this takes a session id and an AICloudUrlBean. Here the
     * AICloudUrlBean may be null.
     */
    List<TableFieldAliasesBean> getTableFieldAliasesSegmentLoop(String session, List<TableFieldAliasesBean> tableFieldAliasesDTOList, UserAuthority userAuthority, CopilotLLMConfigBean llmConfigBean, @Nullable AICloudUrlBean aiCloudUrlBean);

    /**
     * 获取推荐列表
     */
    List<String> getRecommendList(List<TableFieldAliasesBean> tableFieldAliasesList, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean);


    /**
     * 总分析：按照规则生成提示词 + LLM 生成分析结论
     */
    AnalysisSummaryDTO analysisSummary(String sessionId, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean);

    /**
     * 问题改写
     */
    String queryRewrite(SubjectSchemaBean subjectSchema, QuerySentence sentence, String sessionId, @Nullable String modelId, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, @Nullable QuerySentence oldSentence, List<CustomWordsAliasesDTO> customWordsAliasesList, Map<String, Boolean> featureConfigRequestHeader);

    /**
     * 意图识别
     */
    AIIntentClassifyResponseBean intentionClassify(QuerySentence sentence,
                                                   @Nullable QuerySentence lastQuerySentence, SubjectModelSchemaBean subjectModelSchema, CopilotLLMConfigBean copilotLLMConfigBean, List<BusinessRuleBean> customBusinessRuleBeans, List<BusinessRuleBean> relateBusinessRuleBeans, Locale locale,  Map<String, Boolean> featureConfigRequestHeader);

    /**
     * 业务知识
     */
    AIIntentClassifyResponseBean intentionRecognition(QuerySentence sentence, @Nullable QuerySentence lastQuerySentence, SubjectModelSchemaBean subjectModelSchema, CopilotLLMConfigBean copilotLLMConfigBean, List<BusinessRuleBean> customBusinessRuleBeans, List<BusinessRuleBean> relateBusinessRuleBeans, Locale locale, Map<String, Boolean> featureConfigRequestHeader, List<KnowledgeBean> knowledgeBeans);


    /**
     * P0生成DSL
     */
    AIDSLResponseBean queryToDSL(QuerySentence sentence, AIQuotedContentBean aiQuotedContentBean, List<String> sortedSelectedFieldId, SubjectModelSchemaBean modelSchemaBean, CopilotLLMConfigBean azureLLMConfigBean, List<BusinessRuleBean> customBusinessRuleBeans, List<BusinessRuleBean> relateBusinessRuleBeans, IntentionType msearch, Locale locale, Map<String, Boolean> featureConfigRequestHeader);

    /**
     * 推理链生成DSL
     */
    AIDSLResponseBean logicChainQueryToDSL(QuerySentence sentence, AIQuotedContentBean aiQuotedContentBean, List<String> currentModelTableList, SubjectModelSchemaBean subjectModelSchema, CopilotLLMConfigBean copilotLLMConfigBean, List<BusinessRuleBean> customBusinessRuleBeans, List<BusinessRuleBean> relateBusinessRuleBeans, IntentionType intentionType, Locale locale, Map<String, Boolean> featureConfigRequestHeader, List<DisambiguationBean> disambiguationBeans, List<KnowledgeBean> selectKnowledges);

    /**
     * 选择主题
     */
    SubjectSelectResponseBean copilotSelectSubject(QuerySentence copy, List<SubjectInfo> subjectInfos, List<BusinessRuleBean> customBusinessRuleBeans, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale);

    /**
     * 代码图表结论解读
     */
    String getCodeAgentConclusion(QuerySentence sentence, List<ChartDataBean> analysedDataList, List<Intention> currentIntents, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale);

    /**
     * 执行代码
     *
     * @param sessionId          会话id
     * @param querySentence      query句子
     * @param analysedDataList   分析数据列表
     * @param historyQueryIntent 历史查询意图
     * @param copilotLLMConfigBean     CLLM配置
     * @param locale             语言环境
     */
    String getCodeExecResult(String sessionId, QuerySentence querySentence, List<ChartDataBean> analysedDataList, List<Intention> historyQueryIntent, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale);

    /**
     * Returns only a yes/no decision. It takes the same sentence, chart data and intents as
     * getCodeExecResult, plus the selected knowledge.
     */
    boolean needCallAgent(QuerySentence sentence, List<ChartDataBean> analysedDataList, List<Intention> historyQueryIntent, CopilotLLMConfigBean copilotLLMConfigBean, List<KnowledgeBean> selectKnowledges, Locale locale);

    /**
     * Takes no arguments, unlike testAlive, which checks against a given user and LLM
     * configuration.
     */
    boolean alive();

    boolean testAlive(UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean,AICloudUrlBean aiCloudUrlBean);

    /**
     * Separate check for the reasoning LLM. It takes the same three kinds of argument as
     * testAlive.
     */
    boolean testReasoningLLMAlive(UserAuthority userAuthority, CopilotLLMConfigBean coaCopilotLLMConfigBean, AICloudUrlBean aiCloudUrl);

    /**
     * modelId may be null. The question is passed as a raw string, not as a QuerySentence.
     */
    List<String> recommendInterpretQuestions(UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchemaBean, @Nullable String modelId, String sessionId, String sentenceStr, Map<String, Boolean> featureConfigRequestHeader);

    /**
     * The feature flags travel as a map of names to booleans, as in the other LLM calls.
     */
    String generateSubjectDesc(CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchemaBean, String sessionId, Map<String, Boolean> featureConfigRequestHeader);

    /**
     * 预测
     *
     * @param fieldDataList 字段数据列表
     */
    PredictionData predict(List<FieldDataDTO> fieldDataList);

    /**
     * 检查异常值
     *
     * @param outlierFieldDataBeans 异常字段数据列表
     */
    List<AnomalySerialDataBean> checkOutliers(List<OutlierFieldDataBean> outlierFieldDataBeans);

    /**
     * query相似度匹配
     *
     * @param querySentence   query句子
     * @param comparedSentenceList 比较句子列表
     */
    Optional<ComparedSentences> getSimilarSentence(QuerySentence querySentence, List<ComparedSentences> comparedSentenceList);


    /**
     * 模版问句查询
     *
     * @param querySentence  前端输入问句
     * @param subjectId      目前选中的主题
     */
    List<DomainQuestionBean> retrieveQuestions(QuerySentence querySentence, List<DomainQuestionBean> questionBeanList, String sessionId, String subjectId);


    /**
     * 生成 echarts option
     *
     * @param copilotLLMConfigBean CLLM配置
     * @param sessionId            会话id
     * @param originalSentence     原始问句
     * @param analysedDataList     analysed数据列表
     * @param locale               语言环境
     */
    String generateEchartsOption(CopilotLLMConfigBean copilotLLMConfigBean, String sessionId, String originalSentence, List<ChartDataBean> analysedDataList, Locale locale);

    /**
     * 构建分解树
     */
    AnalysisBreakBean analysisBreakDown(SubjectSchemaBean subjectSchema, String sessionId, String jsonStr, @Nullable String finalModelId, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, Map<String, Boolean> featureConfigRequestHeader);

    /**
     * 选择对应领域
     */
    SchemaLinkResponse schemaLinkByKnowledge(QuerySentence querySentence, QuerySentence oldSentence, SubjectModelSchemaBean modelSchema, List<KnowledgeBean> knowledgeBeans, CopilotLLMConfigBean copilotLLMConfigBean, List<KnowledgeBean> selectKnowledges, Locale locale, Map<String, Boolean> featureConfigRequestHeader);


}
