/*
 * Declares the copilot LLM operations of the conversation plugin. These include alias generation
 * and recommendations for tables and fields, analysis summaries and breakdowns, query rewriting,
 * intention typing, query-to-DSL and query decomposition. They also include liveness tests,
 * interpretation questions, subject descriptions, prediction, outlier checks, similar-sentence
 * lookup and question retrieval. Most LLM-backed methods take a CopilotLLMConfigBean, and many
 * also take a UserAuthority. The query methods share custom word aliases, a
 * SubjectModelSchemaBean, a locale and a fuzzy-match map, and queryToDSL takes the IntentionType
 * that getIntentionType returns.
 */
package com.solberix.plugin.conversation.connector;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.chat.AIDSLResponseBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.copilot.AnomalySerialDataBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.TableFieldAliasesBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.PredictionData;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public interface CopilotConnector {
    /**
     * 获取指定数据表与字段别名
     */
    List<TableFieldAliasesBean> getTableFieldAliases(List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority authority, CopilotLLMConfigBean llmConfigBean);


    /**
     * 对 cloudUrl 不为 null 的进行别名生成
     *
     * @param cloudUrl      链接云端地址
     */
    List<TableFieldAliasesBean> getTableFieldAliasesSegmentLoop(String subjectId, List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority userAuthority, CopilotLLMConfigBean llmConfigBean, @Nullable AICloudUrlBean cloudUrl);

    /**
     * 获取推荐列表
     */
    List<String> getRecommendList(List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority authority, CopilotLLMConfigBean llmConfigBean);

    /**
     * analysisInfo is passed as one plain string and the result is an AnalysisSummaryDTO.
     */
    AnalysisSummaryDTO analysisSummary(String analysisInfo, UserAuthority userAuthority, CopilotLLMConfigBean llmConfigBean);

    /**
     * modelId may be null, as it may be for queryRewrite and recommendInterpretQuestions.
     */
    AnalysisBreakBean analysisBreakDown(SubjectSchemaBean subjectSchemaBean, String query, String subjectId, @Nullable String modelId, UserAuthority userAuthority, CopilotLLMConfigBean llmConfigBean);

    /**
     * lastQuerySentence may be null here; getIntentionType and queryToDSL take the last round's
     * query without that annotation.
     */
    String queryRewrite(SubjectSchemaBean subjectSchemaBean,
                        QuerySentence query,
                        String subjectId,
                        @Nullable String modelId,
                        UserAuthority userAuthority,
                        CopilotLLMConfigBean llmConfigBean,
                        @Nullable QuerySentence lastQuerySentence,
                        List<CustomWordsAliasesDTO> customWordsAliases);

    /**
     * fuzzMatchMap holds the fuzzy-match switch of each field id, in the same form as in queryToDSL
     * and decomposeQuery.
     */
    IntentionType getIntentionType(QuerySentence lastRoundQuery,
                                   QuerySentence currentSentence,
                                   SubjectModelSchemaBean modelSchema,
                                   CopilotLLMConfigBean llmConfigBean,
                                   List<CustomWordsAliasesDTO> customWordsAliases,
                                   Locale language,
                                   Map<String, Boolean> fuzzMatchMap);

    /**
     * Takes the parameters of getIntentionType plus an IntentionType and a ChartDataBean, and
     * returns the DSL wrapped in an AIDSLResponseBean.
     */
    AIDSLResponseBean queryToDSL(QuerySentence lastRoundQuery,
                                 QuerySentence currentSentence,
                                 SubjectModelSchemaBean modelSchema,
                                 CopilotLLMConfigBean llmConfigBean,
                                 List<CustomWordsAliasesDTO> customWordsAliases,
                                 IntentionType intentionType,
                                 ChartDataBean chartDataBean,
                                 Locale language,
                                 Map<String, Boolean> fuzzMatchMap);

    /**
     * Works on the current query alone, with no last-round query, and returns the parts as plain
     * strings.
     */
    List<String> decomposeQuery(QuerySentence query,
                                SubjectModelSchemaBean modelSchema,
                                List<CustomWordsAliasesDTO> customWordsAliases,
                                CopilotLLMConfigBean llmConfigBean,
                                Locale language,
                                Map<String, Boolean> fuzzMatchMap);

    /**
     * Check whether the AI link is normal
     */
    boolean alive();

    /**
     * Unlike the no-argument alive, testAlive and testReasoningLLMAlive check against an explicit
     * authority, LLM config and cloud URL.
     */
    boolean testAlive(UserAuthority userAuthority, CopilotLLMConfigBean llmConfigBean, AICloudUrlBean cloudUrl);

    boolean testReasoningLLMAlive(UserAuthority userAuthority, CopilotLLMConfigBean llmConfigBean, AICloudUrlBean cloudUrl);

    /**
     * Takes the query and its interpretation result as plain strings; modelId may be null.
     */
    List<String> recommendInterpretQuestions(UserAuthority userInfo,
                                             CopilotLLMConfigBean llmConfigBean,
                                             SubjectSchemaBean subjectSchemaBean,
                                             @Nullable String modelId, String query,
                                             String interpretResult);

    /**
     * language is a String here, while the other methods take a Locale.
     */
    String generateSubjectDesc(CopilotLLMConfigBean llmConfigBean, SubjectSchemaBean subjectSchemaBean, String language);

    /**
     * predict and checkOutliers take only field data, with no LLM config or authority.
     */
    PredictionData predict(List<FieldDataDTO> historyPretrainingData);

    List<AnomalySerialDataBean> checkOutliers(List<FieldDataDTO> dataList);

    /**
     * Returns an Optional, so callers handle an absent match through it rather than through null.
     */
    Optional<ComparedSentences> getSimilarSentence(QuerySentence comparingSentence, List<ComparedSentences> comparedSentences);

    /**
     * Filters or orders the given domain questions against the query, in the context of a chat
     * session and subject.
     */
    List<DomainQuestionBean> retrieveQuestions(QuerySentence query, List<DomainQuestionBean> domainQuestions, String chatSessionId, String subjectId);
}
