/*
 * Declares calls to a large-model copilot service for field aliases, recommendations, analysis
 * summaries, breakdown analysis, query rewriting, interpretation follow-up questions and health
 * checks. Every method except the no-argument alive() takes a UserAuthority and a
 * CopilotLLMConfigBean. The caller therefore supplies both the user and the model settings on each
 * call.
 */
package com.solberix.plugin.conversation.connector;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.copilot.TableFieldAliasesBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface CopilotConnector {

    /**
     * Takes a list of alias beans and returns a list of the same bean type.
     */
    List<TableFieldAliasesBean> getTableFieldAliases(
        List<TableFieldAliasesBean> tableFieldAliases,
        UserAuthority userAuthority,
        CopilotLLMConfigBean llmConfig
    );

    /**
     * Segment-loop variant of getTableFieldAliases. It also takes the subject id and an
     * AICloudUrlBean that may be null.
     */
    List<TableFieldAliasesBean> getTableFieldAliasesSegmentLoop(
        String subjectId,
        List<TableFieldAliasesBean> tableFieldAliases,
        UserAuthority userAuthority,
        CopilotLLMConfigBean llmConfig,
        @Nullable AICloudUrlBean aiCloudUrlBean
    );

    /**
     * Returns recommendations as plain strings from the given alias beans.
     */
    List<String> getRecommendList(List<TableFieldAliasesBean> tableFieldAliases, UserAuthority userAuthority, CopilotLLMConfigBean llmConfig);

    /**
     * Takes the analysis information as one string and returns an AnalysisSummaryDTO.
     */
    AnalysisSummaryDTO analysisSummary(String analysisInfo, UserAuthority userAuthority, CopilotLLMConfigBean llmConfig);

    /**
     * 断点分析
     *
     * @param subjectSchemaBean 主题结构
     * @param query             承接词
     * @param subjectId         主题id
     * @param modelId           模型id
     * @param userAuthority     用户信息
     * @param llmConfigBean     llm信息
     * @return 断点分析结果
     */
    AnalysisBreakBean analysisBreakDown(
        SubjectSchemaBean subjectSchemaBean,
        String query,
        String subjectId,
        @Nullable String modelId,
        UserAuthority userAuthority,
        CopilotLLMConfigBean llmConfigBean
    );

    /**
     * 查询重写
     *
     * @param subjectSchemaBean   主题结构
     * @param querySentence       用户问题
     * @param subjectId           主题id
     * @param modelId             模型id
     * @param userAuthority       用户信息
     * @param llmConfigBean       大模型信息
     * @param lastRoundQuery      上一轮问题
     * @param customWords         自定义词库
     * @return 查询重写结果
     */
    String queryRewrite(
        SubjectSchemaBean subjectSchemaBean,
        QuerySentence querySentence,
        String subjectId,
        @Nullable String modelId,
        UserAuthority userAuthority,
        CopilotLLMConfigBean llmConfigBean,
        @Nullable String lastRoundQuery,
        List<CustomWordsAliasesDTO> customWords
    );

    /**
     * Takes no arguments, unlike testAlive and testReasoningLLMAlive, which receive an explicit
     * authority, LLM config and AI cloud URL.
     */
    boolean alive();

    boolean testAlive(UserAuthority userAuthority, CopilotLLMConfigBean llmConfig, AICloudUrlBean aiCloudUrl);

    /**
     * Same three arguments as testAlive, as a separate check for the reasoning model.
     */
    boolean testReasoningLLMAlive(UserAuthority userAuthority, CopilotLLMConfigBean llmConfig, AICloudUrlBean aiCloudUrl);

    /**
     * modelId may be null. The query and the interpretation result go in as plain strings, and the
     * suggested questions come back as strings.
     */
    List<String> recommendInterpretQuestions(UserAuthority userAuthority, CopilotLLMConfigBean llmConfig, SubjectSchemaBean subjectSchema, @Nullable String modelId, String query, String interpretResult);

}
