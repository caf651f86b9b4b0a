package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.copilot.AliasConfigProgressBean;
import com.solberix.plugin.conversation.bean.knowledge.KnowledgeConfigBean;
import com.solberix.plugin.conversation.bean.prechat.PreChatConfigBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.voice.VoiceConfigBean;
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

/**
 * 对话式BI配置服务
 */
public interface ConversationConfigService {

    /**
     * 获取配置别名的表的主题
     *
     * @return
     */
    List<ConfigSubjectDTO> getAliasSubjects(UserAuthority userAuthority);

    /**
     * 配置表、字段、维度值别名等
     *
     * @param tableAliasesDTOs      表别名
     * @param params            对话参数
     * @param customerWordsAliasesList  自定义词条
     * @param subjectId         主题Id
     */
    void configAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customerWordsAliasesList,
                       List<ConversationParamDTO> params);

    /**
     * Unlike configAliases, this takes the caller's authority and returns a list of table aliases
     * instead of nothing. Progress for the same subject is read through
     * getAutoConfigAliasesProgress.
     */
    List<TableAliasesDTO> autoConfigAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, UserAuthority userAuthority,
                                            List<CustomWordsAliasesDTO> customerWordsAliasesList);


    /**
     * Keyed by subject id alone, so progress is tracked per subject, not per user or per call.
     */
    AliasConfigProgressBean getAutoConfigAliasesProgress(String subjectId);

    /**
     * 解除别名配置
     *
     * @param subjectId 主题Id
     * @param deleteParams    是否同时删除参数配置
     */
    void deleteAliasConfig(String subjectId, boolean deleteParams);

    /**
     * 分析多表时，物理名格式字段名，加载其他表中的相同物理表的字段别名
     *
     * @param subjectId
     * @return
     */
    List<TableAliasesDTO> getTableAliasesWithoutName(String subjectId);

    /**
     * 获取主题下的自定义词条别名
     *
     * @param subjectId 主题Id
     * @return
     */
    List<CustomWordsAliasesDTO> getCustomerWordsAliases(String subjectId);

    /**
     * 获取对话式BI参数
     *
     * @param subjectId 主题Id
     * @return
     */
    List<ConversationParamDTO> getParams(String subjectId);

    /**
     * 导出别名
     *  @param outputStream
     * @param schema
     */
    void exportAliases(ServletOutputStream outputStream, SubjectSchemaBean schema);

    /**
     * 导入别名
     *
     * @param attachmentId   别名配置附件Id
     * @param subjectId 主题Id
     */
    void uploadAliases(String subjectId, String attachmentId);

    /**
     * 下载配置模板
     *
     * @param response
     * @param subjectId
     */
    void downloadAliasesTemplate(HttpServletResponse response, String subjectId);

    /**
     * 配置主题自定义热词
     *  @param subjectId 主题Id
     * @param wordsList  热词
     *
     */
    void configTrending(String subjectId, List<String> wordsList);

    /**
     * Counterpart of configTrending that takes the caller's authority instead of an explicit
     * keyword list. It returns nothing, so the result is read back with getTrending.
     */
    void autoConfigTrending(String subjectId, UserAuthority userAuthority);

    /**
     * 查看是否已配置热词
     *
     * @param subjectId
     * @return
     */
    List<String> getTrending(String subjectId);

    /**
     * 获取已配置提问示例主题
     * @param authorityUser
     * @return
     */
    List<ConfigSubjectDTO> getTrendingSubjects(UserAuthority authorityUser);

    /**
     * 解除主题热词
     *
     * @param subjectId
     */
    void deleteTrendingConfig(String subjectId);

    /**
     * 设置 FineChatBI 服务器地址
     *
     * @param host 主机地址
     */
    void setHost(String host);

    /**
     * 设置 FineChatBI 服务器端口
     *
     * @param port 端口
     */
    void setPort(String port);

    /**
     * 获取 FineChatBI 服务器地址
     *
     * @return FineChatBI 服务器地址
     */
    String getHost();

    /**
     * 获取 FineChatBI 服务器端口
     *
     * @return FineChatBI 服务器端口
     */
    String getPort();

    /**
     * 判断 FineChatBI 服务是否可用
     *
     * @param host 主机地址
     * @param port 端口
     * @return 是否可用
     */
    boolean isServiceAvailable(String host, String port);

    /**
     * 判断英文 FineChatBI 服务是否可用
     *
     * @param host 主机地址
     * @param port 端口
     * @return 是否可用
     */
    default boolean isEnServiceAvailable(String host, String port, CopilotLLMConfigBean configBean){
        // The default reports the English service as unavailable for every host, port and config.
        // Only an implementation that overrides this method can return true.
        return false;
    }

    /**
     * 判断 LLM 模型服务是否可用
     *
     * @param llmConfig 模型服务配置
     * @param userAuthority
     * @return 是否可用
     */
    boolean isLLMAlive(CopilotLLMConfigBean llmConfig, AICloudUrlBean aiCloud, UserAuthority userAuthority);

    /**
     * Same parameters as isLLMAlive, but checks the alternative model configuration. It pairs with
     * getAlternativeCopilotLLMConfigBean and setAlternativeCopilotLLMConfigBean.
     */
    boolean isAlternativeLLMAlive(CopilotLLMConfigBean config, AICloudUrlBean aiCloud, UserAuthority userAuthority);
    /**
     * 获取 LLM 模型服务配置
     *
     * @return CopilotLLM 模型服务配置
     */
    CopilotLLMConfigBean getCopilotLLMConfigBean();

    /**
     * A separate configuration from the one returned by getCopilotLLMConfigBean, although it has
     * the same bean type.
     */
    CopilotLLMConfigBean getAlternativeCopilotLLMConfigBean();
    /**
     * 设置 LLM 模型服务配置
     *
     * @param copilotLLMConfigBean LLM 模型服务配置
     */
    void setCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfigBean);

    /**
     * Setter that pairs with getAlternativeCopilotLLMConfigBean. It uses the same bean type as
     * setCopilotLLMConfigBean, so passing an object to the wrong setter still compiles.
     */
    void setAlternativeCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfigBean);
    /**
     * 获取 LLM 模型切换配置
     *
     * @return LLM 模型切换配置
     */
    ConversationLLMEnableBean getCopilotLLMEnableBean();

    /**
     * 设置 LLM 模型可用性配置
     *
     * @param conversationLLMEnableBean LLM 模型可用性配置
     */
    void setCopilotLLMEnableBean(ConversationLLMEnableBean conversationLLMEnableBean);

    /**
     * 设置公有云地址
     * @param aiCloud
     */
    void setAICloud(AICloudUrlBean aiCloud);

    /**
     * 获取公有云地址
     * @return
     */
    AICloudUrlBean getAICloud();

        /**
         * 配置知识问答
         *
         * @param configBean 知识问答配置
         */
    void setKnowledgeConfig(KnowledgeConfigBean configBean);

    /**
     * 获取知识问答配置
     * @return 知识问答配置
     */
    KnowledgeConfigBean getKnowledgeConfig();

    /**
     * 配置预对话表单
     *
     * @param preChatConfig 预对话表单配置
     */
    void setPreChatConfig(PreChatConfigBean preChatConfig);

    /**
     * 获取预对话表单配置
     * @return 预对话表单配置
     */
    PreChatConfigBean getPreChatConfig();

    /**
     * 配置语音交互
     *
     * @param voiceConfig 语音交互配置
     */
    void setVoiceConfig(VoiceConfigBean voiceConfig);

    /**
     * 获取语音交互配置
     * @return 语音交互配置
     */
    VoiceConfigBean getVoiceConfig();

    /**
     * 配置领域问题（示例问句）
     *
     * @param questions 已配置问题
     */
    void configDomainQuestion(Map<String, Map<String, List<String>>> questions, String subjectId);

    /**
     * 获取已配置的领域问题
     *
     * @return 已配置领域问题
     */
    Map<String, List<String>> getDomainQuestions(String subjectId);

    /**
     * 删除已配置的领域问题
     *
     * @param subjectId 主题Id
     */
    void deleteDomainQuestions(String subjectId);

    /**
     * 获取已配置领域问题的主题
     *
     * @return 已配置领域问题的主题
     */
    List<ConfigSubjectDTO> getDomainQuestionSubjects(UserAuthority authorityUser);
    /**
     * Unlike getDomainQuestionSubjects, the caller passes in the subject ids, so the caller
     * decides which subjects are resolved under the given authority.
     */
    List<ConfigSubjectDTO> getConfigSubjectDTOS(UserAuthority userAuthority,List<String> ids);

    /**
     * 配置主题预热
     *
     * @param predictionEnable 是否开启智能预热
     */
    void setPredictionEnable(boolean predictionEnable);

    /**
     * 获取主题预热配置
     *
     * @return 是否开启智能预热
     */
    boolean getPredictionEnable();


    /**
     * 配置中间表清理
     *
     * @param enable 是否自动清理中间表
     */
    void setTableCleanJobConfig(boolean enable);

    /**
     * 获取中间表清理
     *
     * @return 是否自动清理中间表
     */
    boolean getTableCleanJobConfig();

}
