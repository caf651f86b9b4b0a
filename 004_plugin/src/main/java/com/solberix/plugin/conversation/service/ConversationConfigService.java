/*
 * Contract for the administrative settings of conversations. It covers per-subject aliases,
 * trending words, domain questions and parameters, with import, export and a downloadable template
 * for aliases. It also holds the host and port of an external service, the primary and alternative
 * LLM configurations, the AI cloud, knowledge and pre-chat beans, and a prediction switch. Most
 * per-subject methods take a subject id and come in get, set, auto-configure and delete groups.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.copilot.AliasConfigProgressBean;
import com.solberix.plugin.conversation.bean.knowledge.KnowledgeConfigBean;
import com.solberix.plugin.conversation.bean.prechat.PreChatConfigBean;
import com.solberix.plugin.conversation.dto.ConfigSubjectDTO;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public interface ConversationConfigService {

    /**
     * 获取已配置别名和未配置别名的数据集对象
     */
    List<ConfigSubjectDTO> getAliasSubjects(UserAuthority authority);

    /**
     * 保存数据集的别名配置数据
     */
    void configAliases(String configSubjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customerWordsAliasesList, List<ConversationParamDTO> params);

    /**
     * 自动配置别名
     */
    List<TableAliasesDTO> autoConfigAliases(String configSubjectId, List<TableAliasesDTO> tableAliasesDTOs, UserAuthority authority, List<CustomWordsAliasesDTO> customerWordsAliasesList);

    /**
     * 获取自动配置别名的进度
     */
    AliasConfigProgressBean getAutoConfigAliasesProgress(String configSubjectId);

    /**
     * 删除已配置的别名
     *
     * @param configSubjectId 数据集id
     * @param deleteParams         是否同时删除参数配置
     */
    void deleteAliasConfig(String configSubjectId, boolean deleteParams);

    /**
     * 从保存的配置文件中获取表别名和字段别名
     *
     * @param subjectId 数据集id
     */
    List<TableAliasesDTO> getTableAliasesWithoutName(String subjectId);

    /**
     * 从保存的配置文件中获取自定义别名
     *
     * @param subjectId 数据集id
     */
    List<CustomWordsAliasesDTO> getCustomerWordsAliases(String subjectId);

    /**
     * 从保存的配置文件中获取参数
     *
     * @param subjectId 数据集id
     */
    List<ConversationParamDTO> getParams(String subjectId);

    /**
     * Writes to a ServletOutputStream supplied by the caller, unlike downloadAliasesTemplate,
     * which takes the whole HttpServletResponse.
     */
    void exportAliases(String subjectId, ServletOutputStream outputStream);

    /**
     * Reads the upload from an attachment id, not from a stream.
     */
    void uploadAliases(String subjectId, String attachmentId);

    /**
     * Receives the response itself, so an implementation can set headers as well as the body.
     */
    void downloadAliasesTemplate(HttpServletResponse response, String configSubjectId);

    /**
     * Sets a subject's trending words from a given list. autoConfigTrending takes a UserAuthority
     * instead of a list.
     */
    void configTrending(String subjectId, List<String> wordsList);

    void autoConfigTrending(String subjectId,UserAuthority userAuthority);

    List<String> getTrending(String subjectId);

    List<ConfigSubjectDTO> getTrendingSubjects(UserAuthority authorityUser);

    void deleteTrendingConfig(String subjectId);

    /**
     * Host and port are kept as strings and set separately.
     */
    void setHost(String host);

    void setPort(String port);

    String getHost();

    String getPort();

    /**
     * Takes host and port as arguments, so an address can be checked before it is stored with
     * setHost and setPort.
     */
    boolean isServiceAvailable(String host, String port);

    /**
     * Two LLM configurations are kept, a primary and an alternative, each with its own getter,
     * setter and liveness check.
     */
    CopilotLLMConfigBean getCopilotLLMConfigBean();

    CopilotLLMConfigBean getAlternativeCopilotLLMConfigBean();

    void setCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfig);

    void setAlternativeCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfig);

    ConversationLLMEnableBean getCopilotLLMEnableBean();

    void setCopilotLLMEnableBean(ConversationLLMEnableBean conversationLLMEnableBean);

    void setAICloud(AICloudUrlBean aiCloud);

    /**
     * The configuration to check is passed in with an AI cloud bean and a user authority, so a
     * stored configuration is not required.
     */
    boolean isLLMAlive(CopilotLLMConfigBean llmConfig, AICloudUrlBean aiCloud, UserAuthority authority);

    boolean isAlternativeLLMAlive(CopilotLLMConfigBean alternativeLLMConfig, AICloudUrlBean aiCloud, UserAuthority authority);

    AICloudUrlBean getAICloud();

    void setKnowledgeConfig(KnowledgeConfigBean knowledgeConfigBean);

    KnowledgeConfigBean getKnowledgeConfig();

    void setPreChatConfig(PreChatConfigBean preChatConfigBean);

    PreChatConfigBean getPreChatConfig();

    /**
     * Domain questions arrive as a map nested two string levels deep, while getDomainQuestions
     * returns a single level for one domain subject id.
     */
    void configDomainQuestion(Map<String, Map<String, List<String>>> domainQuestions, String domainSubjectId);

    Map<String, List<String>> getDomainQuestions(String domainSubjectId);

    void deleteDomainQuestions(String domainSubjectId);

    List<ConfigSubjectDTO> getDomainQuestionSubjects(UserAuthority authorityUser);

    /**
     * Builds config subject DTOs for the given subject ids under the user's authority.
     */
    List<ConfigSubjectDTO> getConfigSubjectDTOS(UserAuthority authority, List<String> subjectIds);

    /**
     * Prediction switch held as a plain boolean, read back with getPredictionEnable.
     */
    void setPredictionEnable(boolean predictionEnable);

    boolean getPredictionEnable();
}
