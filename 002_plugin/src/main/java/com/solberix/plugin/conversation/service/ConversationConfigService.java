/*
 * Declares the configuration operations of the conversation module, grouped by area: field and
 * custom-word aliases per subject with import, export and templates; business rules; trending and
 * domain questions; LLM host, port, primary and alternative model settings with their liveness
 * checks; feature switches such as prediction, navigation entrance and table clean-up; system and
 * per-user language; system and per-user report templates; and IM robot configurations. Most calls
 * are keyed by a subject id, rule id, user id or a UserAuthority, and several areas have their own
 * method that lists subjects as ConfigSubjectDTO for a given authority. Many settings come as
 * get/set pairs, and some alias operations come as overloads that either work from a subject id
 * alone or also take a SubjectSchemaBean supplied by the caller. Only isEnServiceAvailable has a
 * body here; every other method is left to implementations.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.chat.dashboard.dto.config.ReportTemplateDTO;
import com.solberix.plugin.chat.dashboard.dto.config.ReportTemplateInfoDTO;
import com.solberix.plugin.chat.dashboard.dto.config.TemplateType;
import com.solberix.plugin.chat.dashboard.dto.scenario.DashboardScenarioDTO;
import com.solberix.plugin.conversation.bean.agent.AgentConfigData;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.copilot.AliasConfigProgressBean;
import com.solberix.plugin.conversation.bean.knowledge.KnowledgeConfigBean;
import com.solberix.plugin.conversation.bean.prechat.PreChatConfigBean;
import com.solberix.plugin.conversation.bean.voice.VoiceConfigBean;
import com.solberix.plugin.conversation.dto.ConfigSubjectDTO;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.dto.business.BusinessRulesDTO;
import com.solberix.plugin.conversation.i18n.bean.SystemLanguageConfigBean;
import com.solberix.plugin.conversation.i18n.bean.UserLanguageConfigBean;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.type.RangeType;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * 配置模块相关服务接口
 */
public interface ConversationConfigService {

    /**
     * 查询have编辑权限的主题
     */
    List<ConfigSubjectDTO> getAliasSubjects(UserAuthority userAuthority);

    /**
     * 配置业务相关词
     */
    void configAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customerWordsAliasesList, List<ConversationParamDTO> params);

    /**
     * Variant of configAliases that takes no ConversationParamDTO list; it receives the same
     * subject id, table aliases and custom-word aliases as the four-argument form, so callers that
     * have no parameters to set can use it.
     */
    void configAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customerWordsAliasesList);

    /**
     * 查询一键配置别名进度
     */
    AliasConfigProgressBean getAutoConfigAliasesProgress(String subjectId);

    /**
     * 自动配置别名
     */
    List<TableAliasesDTO> autoConfigAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, UserAuthority userAuthority, List<CustomWordsAliasesDTO> customerWordsAliasesList);

    /**
     * 删除别名配置
     */
    void deleteAliasConfig(String subjectId, boolean deleteParams);

    /**
     * 获取指定subjectId下所有的表别名信息（去除名称信息，仅包括别名）
     */
    List<TableAliasesDTO> getTableAliasesWithoutName(String subjectId);

    /**
     * Overload that also receives a SubjectSchemaBean from the caller, so a caller that already
     * holds the subject's schema can pass it in; the single-argument form gets only the subject id
     * to work from.
     */
    List<TableAliasesDTO> getTableAliasesWithoutName(String subjectId, SubjectSchemaBean subjectSchemaBean);

    /**
     * 获取某个subjectID下的自定义的业务名/别名
     */
    List<CustomWordsAliasesDTO> getCustomerWordsAliases(String subjectId);

    /**
     * Unlike getCustomerWordsAliases, this takes no subject id, so its result is not scoped to any
     * one subject.
     */
    List<CustomWordsAliasesDTO> getGlobalCustomerWordsAliases();

    /**
     * 获取某个subjectID下的自定义的参数
     */
    List<ConversationParamDTO> getParams(String subjectId);

    /**
     * 导出指定主题的别名信息
     */
    void exportAliases(ServletOutputStream outputStream, SubjectSchemaBean subjectSchemaBean);

    /**
     * Accepts any OutputStream; under Java overload resolution, an argument whose static type is
     * ServletOutputStream binds to the more specific overload above, so only other stream types
     * reach this one.
     */
    void exportAliases(OutputStream outputStream, SubjectSchemaBean subjectSchemaBean);

    /**
     * Exports the aliases of the subject with the given id, writing to the given stream.
     */
    void exportAliases(String subjectId, ServletOutputStream outputStream);

    /**
     * 上传别名配置
     */
    void uploadAliases(String subjectId, String attachmentId);

    /**
     * Overload of uploadAliases that also takes the subject schema. As in the two-argument form,
     * attachmentId names the uploaded attachment that carries the alias configuration for
     * subjectId.
     */
    void uploadAliases(String subjectId, String attachmentId, SubjectSchemaBean subjectSchemaBean);

    /**
     * 下载别名配置模板
     */
    void downloadAliasesTemplate(HttpServletResponse response, String subjectId);

    /**
     * 保存仪表板别名
     *
     * @param scenarios 仪表板和别名列表
     */
    void saveDashboardAliases(List<DashboardScenarioDTO> scenarios);

    /**
     * 获取仪表板别名
     */
    List<DashboardScenarioDTO> getDashboardAliases();

    /**
     * 根据主题ID和规则范围获取业务规则
     */
    BusinessRulesDTO getBusinessRulesBySubjectIdAndRangeType(String subjectId, RangeType rangeType);

    /**
     * 根据主题ID和业务类型获取业务规则
     */
    List<BusinessRuleBean> getBusinessRulesBySubjectIdAndBusinessTypes(String subjectId, List<BusinessType> businessTypes);

    /**
     * 获取用户有权限见的生效业务规则
     */
    List<BusinessRuleBean> getEffectiveBusinessForUser(String subjectId, List<BusinessType> businessTypes, String userId);

    /**
     * 根据规则Id获取业务规则
     */
    BusinessRuleBean getBusinessRuleById(String ruleId);

    /**
     * 获取有权限的所有业务规则
     */
    List<BusinessRulesDTO> getDisplayedBusinessRulesForUser(UserAuthority userAuthority);


    /**
     * 查询与业务规则配置时有编辑权限的主题id
     */
    List<ConfigSubjectDTO> getBusinessRuleSubjects(UserAuthority userAuthority);

    /**
     * 新增主题到业务规则副本中
     *
     * @param targetSubjectId 新增的主题
     * @param userId 添加该主题的用户id
     */
    void addBusinessRuleSubject(String targetSubjectId, String userId);

    /**
     * 查询预热配置时有编辑权限的主题id
     */
    List<ConfigSubjectDTO> getHasAuthorityPreloadSubjects(UserAuthority userAuthority);

    /**
     * 删除业务规则副本
     */
    void deleteBusinessRuleSubject(String subjectId);

    /**
     * 配置业务规则
     */
    void configBusinessRules(BusinessRulesDTO businessRules);

    /**
     * 更新业务规则
     */
    void updateBusinessRules(BusinessRulesDTO businessRules);

    /**
     * 新增业务规则
     */
    void addBusinessRules(List<BusinessRulesDTO> businessRules);

    /**
     * 删除业务规则
     */
    void deleteBusinessRules(List<String> ruleIds);

    /** 以下是问数预热相关方法 */

    /**
     * 配置常用问题
     *
     * @param subjectId  主题数据id
     * @param wordsList 常用问题列表
     */
    void configTrending(String subjectId, List<String> wordsList);

    /**
     * 自动配置常用问数问题
     */
    void autoConfigTrending(String subjectId, UserAuthority userAuthority);

    /**
     * 查询常用问题Id
     */
    List<String> getTrending(String subjectId);

    /**
     * 查询与预热配置时有编辑权限的Subjects
     */
    List<ConfigSubjectDTO> getTrendingSubjects(UserAuthority authorityUser);

    /**
     * 删除指定subjectId的问数配置
     */
    void deleteTrendingConfig(String subjectId);

    /**
     * Stores domain questions for one domain subject; the argument nests two maps (String to a map
     * of String to a list of strings), one level deeper than the map that getDomainQuestions
     * returns for a domain subject id.
     */
    void configDomainQuestion(Map<String, Map<String, List<String>>> domainQuestions, String domainSubjectId);

    /**
     * Returns the domain questions for domainSubjectId as a single-level map from String to a list
     * of strings, flatter than the nested map that configDomainQuestion accepts.
     */
    Map<String, List<String>> getDomainQuestions(String domainSubjectId);

    /**
     * Removes the domain questions held under domainSubjectId, the same key that
     * configDomainQuestion and getDomainQuestions take.
     */
    void deleteDomainQuestions(String domainSubjectId);

    /**
     * Lists subjects for the domain-question area from the caller's authority, returning the same
     * ConfigSubjectDTO shape as getTrendingSubjects and the other per-area subject lookups.
     */
    List<ConfigSubjectDTO> getDomainQuestionSubjects(UserAuthority authorityUser);

    /**
     * 设置大模型的ip
     */
    void setHost(String host);

    /**
     * 设置大模型的port
     */
    void setPort(String port);

    /**
     * 获取大模型开关的ip
     */
    String getHost();

    /**
     * 获取大模型开关的port
     */
    String getPort();

    /**
     * 判断大模型服务是否可用
     */
    boolean isServiceAvailable(String host, String port);

    /**
     * 判断国际服的llm服务是否可用
     */
    default boolean isEnServiceAvailable(String host, String port, CopilotLLMConfigBean configBean) {
        // The default body ignores host, port and configBean and returns false, so any
        // implementation that does not override it reports the international LLM service as
        // unavailable for every input.
        return false;
    }

    /**
     * 获取问数的大语言模型配置
     */
    CopilotLLMConfigBean getCopilotLLMConfigBean();

    /**
     * 备选大语言模型配置
     */
    CopilotLLMConfigBean getAlternativeCopilotLLMConfigBean();

    /**
     * 获取问数的大语言模型的name
     */
    String getCopilotLLMModelName();

    /**
     * 备选大语言模型name
     */
    String getAlternativeCopilotLLMModelName();

    /**
     * 设置大模型有关内容
     */
    void setCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfigBean);

    /**
     * Counterpart to getAlternativeCopilotLLMConfigBean; it takes the same CopilotLLMConfigBean
     * type as setCopilotLLMConfigBean but sets the alternative model's settings, whose liveness
     * isAlternativeLLMAlive checks on its own.
     */
    void setAlternativeCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfigBean);

    /**
     * 获取问数快关信息
     */
    ConversationLLMEnableBean getCopilotLLMEnableBean();

    /**
     * 设置问数开关
     */
    void setCopilotLLMEnableBean(ConversationLLMEnableBean conversationLLMEnableBean);

    /**
     * 设置aiCloud地址
     */
    void setAICloud(AICloudUrlBean aiCloud);

    /**
     * 判断问数llm是否可用
     */
    boolean isLLMAlive(CopilotLLMConfigBean copilotLLMConfigBean, AICloudUrlBean aiCloud, UserAuthority userAuthority);

    /**
     * 备选模型是否可用
     */
    boolean isAlternativeLLMAlive(CopilotLLMConfigBean alternativeLLMConfig, AICloudUrlBean aiCloud, UserAuthority userAuthority);

    /**
     * 获取AICloud地址
     */
    AICloudUrlBean getAICloud();

    /**
     * 设置返回追问最大轮数
     */
    void setMaxTurnRounds(int maxTurnRounds);

    /**
     * 获取返回追问的最大轮数
     */
    int getMaxTurnRounds();

    /**
     * 设置知识配置
     */
    void setKnowledgeConfig(KnowledgeConfigBean knowledgeConfigBean);

    /**
     * 获取知识配置
     */
    KnowledgeConfigBean getKnowledgeConfig();

    /**
     * 设置预对话
     */
    void setPreChatConfig(PreChatConfigBean preChatConfigBean);

    /**
     * 获取预对话配置信息
     */
    PreChatConfigBean getPreChatConfig();

    /**
     * 设置语音配置
     */
    void setVoiceConfig(VoiceConfigBean voiceConfigBean);

    /**
     * 获取语音配置
     */
    VoiceConfigBean getVoiceConfig();

    /**
     * 获取智能体配置
     */
    AgentConfigData getAgentConfig();

    /**
     * 设置智能体配置
     */
    void setAgentConfig(AgentConfigData agentConfigData);

    /**
     * 根据传入的主题id获取批量配置列表
     *
     * @param userAuthority 用户权限，用于检测权限
     * @param subjectIds    主题id，如果不传则查询所有主题
     */
    List<ConfigSubjectDTO> getConfigSubjectDTOS(UserAuthority userAuthority, List<String> subjectIds);

    /**
     * 设置数据预测开关
     */
    void setPredictionEnable(boolean predictionEnable);

    /**
     * 获取数据预测开关
     */
    boolean getPredictionEnable();

    /**
     * 设置入口开关
     */
    void setNavigationEntranceEnable(boolean navigationEntranceEnable);

    /**
     * 获取入口开关
     */
    boolean getNavigationEntranceEnable();

    /**
     * 是否启用表清理定时任务
     */
    void setTableCleanJobConfig(boolean enable);

    /**
     * 是否启用表清理定时任务
     */
    boolean getTableCleanJobConfig();

    /**
     * 获取系统语言配置
     */
    SystemLanguageConfigBean getSystemLanguageConfig();

    /**
     * 设置系统语言配置
     */
    void setSystemLanguageConfig(SystemLanguageConfigBean languageConfigBean);

    /**
     * 获取用户语言
     */
    UserLanguageConfigBean getUserLanguage(String userId);

    /**
     * 设置用户语言
     */
    void setUserLanguage(String userId, String language);

    /**
     * 新增或者修改系统报告模板
     */
    void addOrUpdateSystemReportTemplate(ReportTemplateDTO reportTemplateDTO) throws Exception;

    /**
     * 删除系统报告模板
     */
    void deleteSystemReportTemplate(String templateId);

    /**
     * 获取系统内置报告模板
     */
    ReportTemplateInfoDTO getSystemReportTemplateConfigs();

    /**
     * 解析文件获取大纲
     */
    String parseFileToOutline(InputStream inputStream) throws Exception;

    /**
     * 获取所有报告模板
     */
    ReportTemplateInfoDTO getAllReportTemplateConfigsByUserId(String userId);

    /**
     * 新增或者修改用户报告模板
     */
    void addOrUpdateUserReportTemplate(String userId, ReportTemplateDTO reportTemplateDTO);

    /**
     * 删除用户报告模板
     */
    void deleteUserReportTemplate(String userId, String templateId);

    /**
     * 获取模板配置内容
     */
    ReportTemplateDTO getTemplateConfig(String userId, String templateId, TemplateType templateType);

    /**
     * 获取FineBI环境地址
     */
    String getSolbeRixAddress();

    /**
     * 设置FineBI环境地址
     */
    void setSolbeRixAddress(String solbeRixAddress);

    /**
     * 判断是否有IM机器人模块
     */
    boolean hasIMRobotModule();

    /**
     * 获取IM机器人模块配置
     */
    List<IMRobotConfigBean> getIMRobotConfigs();

    /**
     * 获取指定的IM机器人模块配置
     */
    IMRobotConfigBean getIMRobotConfigById(String robotId);

    /**
     * 设置IM机器人模块配置
     */
    void setAndStartIMRobotConfig(String domainName, IMRobotConfigBean robotConfigBean);

    /**
     * 删除指定的IM机器人模块配置
     */
    void deleteIMRobotConfig(String robotId);

}
