/*
 * Declares the synchronous calls the plugin makes to the copilot service: field alias and
 * recommendation generation, question rewriting, intent classification, DSL generation, subject
 * selection, code-agent steps, health checks, prediction, outlier checks, sentence similarity,
 * template question retrieval, chart option generation, breakdown trees and schema linking. Each
 * call receives its CopilotLLMConfigBean, and where needed a UserAuthority, as an argument,
 * because the interface has no setter that could store them. Many query methods also share a
 * Map<String, Boolean> fuzzMatchMap and split business rules into a current-subject list and a
 * global list. Every result comes back as a return value: a string, a list, a bean, or an Optional
 * for the similar-sentence lookup.
 */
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
    List<TableFieldAliasesBean> getTableFieldAliases(List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean);

    /**
     * Unlike getTableFieldAliases, this takes a subject id and an AICloudUrlBean. Here the
     * AICloudUrlBean may be null.
     */
    List<TableFieldAliasesBean> getTableFieldAliasesSegmentLoop(String subjectId, List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority userAuthority, CopilotLLMConfigBean llmConfigBean, @Nullable AICloudUrlBean aiCloudUrlBean);

    /**
     * 获取推荐列表
     */
    List<String> getRecommendList(List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean);


    /**
     * 总分析：按照规则生成提示词 + LLM 生成分析结论
     */
    AnalysisSummaryDTO analysisSummary(String analysisInfo, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean);

    /**
     * 问题改写
     */
    String queryRewrite(SubjectSchemaBean subjectSchema, QuerySentence sentence, String subjectId, @Nullable String modelId, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, @Nullable QuerySentence lastRoundQuery, List<CustomWordsAliasesDTO> customerWordsAliases, Map<String, Boolean> fuzzMatchMap);

    /**
     * 意图识别
     */
    AIIntentClassifyResponseBean intentionClassify(QuerySentence sentence,
                                                   @Nullable QuerySentence quotedSentence, SubjectModelSchemaBean subjectModelSchema, CopilotLLMConfigBean copilotLLMConfigBean, List<BusinessRuleBean> currentSubjectBusinessRuleBeanList, List<BusinessRuleBean> globalBusinessRuleBeanList, Locale language,  Map<String, Boolean> fuzzMathMap);

    /**
     * 业务知识
     */
    AIIntentClassifyResponseBean intentionRecognition(QuerySentence sentence, @Nullable QuerySentence quotedSentence, SubjectModelSchemaBean subjectModelSchema, CopilotLLMConfigBean copilotLLMConfigBean, List<BusinessRuleBean> currentSubjectBusinessRuleBeanList, List<BusinessRuleBean> globalBusinessRuleBeanList, Locale language, Map<String, Boolean> fuzzMathMap, List<KnowledgeBean> knowledgeBeans);


    /**
     * P0生成DSL
     */
    AIDSLResponseBean queryToDSL(QuerySentence sentence, AIQuotedContentBean aiQuotedContentBean, List<String> tasks, SubjectModelSchemaBean modelSchemaBean, CopilotLLMConfigBean copilotLLMConfigBean, List<BusinessRuleBean> currentSubjectBusinessRuleBeanList, List<BusinessRuleBean> globalBusinessRuleBeanList, IntentionType intentionType, Locale language, Map<String, Boolean> fuzzMatchMap);

    /**
     * 推理链生成DSL
     */
    AIDSLResponseBean logicChainQueryToDSL(QuerySentence sentence, AIQuotedContentBean aiQuotedContentBean, List<String> tasks, SubjectModelSchemaBean subjectModelSchema, CopilotLLMConfigBean copilotLLMConfigBean, List<BusinessRuleBean> currentSubjectBusinessRuleBeanList, List<BusinessRuleBean> globalBusinessRuleBeanList, IntentionType intentionType, Locale language, Map<String, Boolean> fuzzMatchMap, List<DisambiguationBean> disambiguationBeans, List<KnowledgeBean> matchedKnowledgeBeans);

    /**
     * 选择主题
     */
    SubjectSelectResponseBean copilotSelectSubject(QuerySentence question, List<SubjectInfo> subjectInfos, List<BusinessRuleBean> globalBusinessRuleBeanList, CopilotLLMConfigBean copilotLLMConfigBean, Locale language);

    /**
     * 代码图表结论解读
     */
    String getCodeAgentConclusion(QuerySentence sentence, List<ChartDataBean> results, List<Intention> intentions, CopilotLLMConfigBean copilotLLMConfigBean, Locale language);

    /**
     * 执行代码
     *
     * @param code          待执行的代码
     * @param curSentence      query句子
     * @param results   分析数据列表
     * @param intentions 历史查询意图
     * @param copilotLLMConfigBean     CLLM配置
     * @param language             语言环境
     */
    String getCodeExecResult(String code, QuerySentence curSentence, List<ChartDataBean> results, List<Intention> intentions, CopilotLLMConfigBean copilotLLMConfigBean, Locale language);

    /**
     * Takes the same sentence, chart results, history intentions, config and language as
     * getCodeAgentConclusion and getCodeExecResult, plus knowledge beans, but returns only a
     * yes/no answer. A caller can therefore branch on it before making either of those heavier
     * calls.
     */
    boolean needCallAgent(QuerySentence sentence, List<ChartDataBean> results, List<Intention> intentions, CopilotLLMConfigBean copilotLLMConfigBean, List<KnowledgeBean> knowledgeBeans, Locale language);

    /**
     * Takes no arguments, unlike testAlive and testReasoningLLMAlive, so any answer must rest on
     * state the implementation holds itself rather than on a config supplied by the caller.
     */
    boolean alive();

    boolean testAlive(UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean,AICloudUrlBean aiCloudUrlBean);

    /**
     * Has exactly the same parameter types as testAlive, so which check runs is chosen by the
     * method called, not by the arguments passed.
     */
    boolean testReasoningLLMAlive(UserAuthority userAuthority, CopilotLLMConfigBean coaCopilotLLMConfigBean, AICloudUrlBean aiCloudUrl);

    /**
     * Takes the question as a plain String rather than a QuerySentence, together with the
     * interpretation text it follows from; modelId may be null, as in queryRewrite and
     * analysisBreakDown.
     */
    List<String> recommendInterpretQuestions(UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchemaBean, @Nullable String modelId, String query, String interpretResult, Map<String, Boolean> fuzzMatchMap);

    /**
     * Works from the subject schema and its existing description string and needs no
     * UserAuthority, unlike the other schema-based calls such as queryRewrite and
     * recommendInterpretQuestions.
     */
    String generateSubjectDesc(CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchemaBean, String originDesc, Map<String, Boolean> fuzzMatchMap);

    /**
     * 预测
     *
     * @param historyPretrainingData 字段数据列表
     */
    PredictionData predict(List<FieldDataDTO> historyPretrainingData);

    /**
     * 检查异常值
     *
     * @param outlierFieldDataBeans 异常字段数据列表
     */
    List<AnomalySerialDataBean> checkOutliers(List<OutlierFieldDataBean> outlierFieldDataBeans);

    /**
     * query相似度匹配
     *
     * @param comparingSentence   query句子
     * @param comparedSentenceList 比较句子列表
     */
    Optional<ComparedSentences> getSimilarSentence(QuerySentence comparingSentence, List<ComparedSentences> comparedSentenceList);


    /**
     * 模版问句查询
     *
     * @param query  前端输入问句
     * @param subjectId      目前选中的主题
     */
    List<DomainQuestionBean> retrieveQuestions(QuerySentence query, List<DomainQuestionBean> domainQuestions, String sessionId, String subjectId);


    /**
     * 生成 echarts option
     *
     * @param copilotLLMConfigBean CLLM配置
     * @param query                问句
     * @param chartRule            图表规则
     * @param analysedDataList     analysed数据列表
     * @param language               语言环境
     */
    String generateEchartsOption(CopilotLLMConfigBean copilotLLMConfigBean, String query, String chartRule, List<ChartDataBean> analysedDataList, Locale language);

    /**
     * 构建分解树
     */
    AnalysisBreakBean analysisBreakDown(SubjectSchemaBean subjectSchema, String query, String subjectId, @Nullable String finalModelId, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, Map<String, Boolean> fuzzMatchMap);

    /**
     * 选择对应领域
     */
    SchemaLinkResponse schemaLinkByKnowledge(QuerySentence currentSentence, QuerySentence quotedSentence, SubjectModelSchemaBean modelSchema, List<KnowledgeBean> globalKnowledges, CopilotLLMConfigBean copilotLLMConfigBean, List<KnowledgeBean> knowledgeBeans, Locale language, Map<String, Boolean> fuzzMatchMap);


}
