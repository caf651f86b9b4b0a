package com.solberix.plugin.dora.agent.service.bridge;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.config.impl.PptxTemplateFillSkillCustomConfig;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeAppendMessagesRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeAppendMessagesResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeArtifact;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeArtifactStream;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSolbeRixAddressTestResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmTestResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunMessagesResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunStream;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThread;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadDeleteResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;

import java.util.List;

/**
 * Agent Core Bridge 协议入口。
 */
public interface AgentCoreBridgeConnector {
    /**
     * 获取远端 thread 详情。
     * 该接口仅保留兼容能力。
     */
    @Deprecated
    AgentCoreBridgeThread getThread(String threadId);

    /**
     * 获取 thread 历史摘要。
     */
    AgentCoreBridgeThreadHistory getThreadHistory(String threadId);

    /**
     * 从候选 session/thread id 中筛选真实存在 message 的会话。
     */
    List<String> filterThreadsWithMessages(List<String> threadIds);

    /**
     * 按最新消息批次读取插件侧消息缓存。
     */
    AgentCoreBridgeRunMessagesResult listThreadMessages(String threadId, int messageLimit);

    /**
     * 将展示消息追加到插件侧消息缓存。
     */
    AgentCoreBridgeAppendMessagesResult appendThreadMessages(String threadId,
                                                            AgentCoreBridgeAppendMessagesRequest request);

    /**
     * 执行后台定时推送。
     */
    AgentCoreBridgeScheduledPushExecuteResult executeScheduledPush(AgentCoreBridgeScheduledPushExecuteRequest request);

    /**
     * 删除 thread。
     */
    AgentCoreBridgeThreadDeleteResult deleteThread(String threadId);

    /**
     * 取消 run。
     */
    void cancelRun(String threadId);

    /**
     * 打开一轮 Bridge Run 流。
     */
    AgentCoreBridgeRunStream openRunStream(AgentCoreBridgeRunRequest request);

    /**
     * 重新续接某个已有运行的事件流。
     */
    AgentCoreBridgeRunStream joinRunStream(String threadId, String runId, String lastEventId);

    /**
     * 在插件侧直接取消 run。
     */
    void cancelRun(String threadId, String runId, String action);

    /**
     * 预览附件。
     */
    AgentCoreBridgeArtifact getArtifactPreview(String threadId, String path, String userId);

    /**
     * 流式打开附件。
     */
    AgentCoreBridgeArtifactStream streamArtifact(String threadId,
                                                 String path,
                                                 String format,
                                                 Integer page,
                                                 String userId);

    /**
     * 调用 suggestion API 生成追问问法。
     */
    List<String> getSuggestions(String threadId, String requestBody);

    /**
     * 把 agent 的模型配置整理成 Agent Core `llm_config` 结构。
     *
     * @param agent agent
     * @return llm config json
     */
    JSONObject buildLlmConfigJson(AgentBean agent);

    /**
     * 测试当前 LLM 配置是否可用。
     *
     * @param llmConfig 待测试的模型配置
     * @return 测试结果
     */
    AgentCoreBridgeLlmTestResult testLLMConfig(LLMConfigBean llmConfig);

    /**
     * 测试当前配置的 SolbeRix 地址是否可用。
     *
     * @param solbeRixAddress 当前配置中的 SolbeRix 地址，允许为空
     * @return 测试结果
     */
    AgentCoreBridgeSolbeRixAddressTestResult testSolbeRixAddress(String solbeRixAddress);

    /**
     * 拉取当前 LLM 配置可用的模型列表。
     *
     * @param bean 待查询的模型配置
     * @return 当前可用模型名列表
     */
    List<String> fetchLLMModels(LLMConfigBean bean);

    /**
     * 调用 Agent Core bridge-control 的 Skill 安装接口。
     *
     * @param threadId 会话 thread ID
     * @param skillPath     thread 内 skill 产物路径
     * @param creatorId     技能创建者 ID
     * @param overwrite       是否覆盖确认标记
     * @param userId      FineReport 当前登录用户
     * @return Agent Core 原始响应
     */
    JSONObject installSkill(String threadId,
                            String skillPath,
                            String creatorId,
                            boolean overwrite,
                            String userId);

    /**
     * 调用 Agent Core bridge-control 的 PPTX 模板上传接口。
     *
     * @param agentName 模板所属 agent 在 Agent Core 侧的名称
     */
    JSONObject uploadPptxTemplate(String agentName,
                                  String fileName,
                                  byte[] fileBytes,
                                  String templateId,
                                  String templateName,
                                  PptxTemplateFillSkillCustomConfig pptxTemplateFillSkillCustomConfig);

    /**
     * 通过 Agent Core 服务端代理获取模板修订包内的图片资源。
     */
    byte[] getPptxTemplateRevisionAsset(String agentName, String revisionId, String assetPath);
}
