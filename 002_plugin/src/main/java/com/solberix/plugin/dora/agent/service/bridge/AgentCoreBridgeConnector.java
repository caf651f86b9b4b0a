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
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmCheckStage;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunEventsResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunMessagesResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunStream;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushJobSubmitRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushJobSubmitResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseStream;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThread;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadDeleteResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemory;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemoryClearResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemoryFactRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemorySummariesRequest;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactContentDTO;
import com.solberix.plugin.dora.agent.service.library.bridge.bean.ResourceLibraryReadableResult;
import com.solberix.plugin.dora.agent.service.library.bridge.bean.ResourceLibraryThumbnailResult;
import com.solberix.plugin.dora.agent.service.library.bridge.bean.ResourceLibraryWorkingCopyResult;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Operations the plugin calls on the agent-core bridge: threads and runs, artifacts, LLM checks,
 * skills and templates, resource-library previews and per-user agent memory. In the benchmark
 * service it is used only to build the result after a run.
 */
public interface AgentCoreBridgeConnector {
    /**
     * Deprecated, so every remaining caller compiles with a warning.
     */
    @Deprecated
    AgentCoreBridgeThread getThread(String threadId);

    /**
     * 读取线程历史。
     */
    AgentCoreBridgeThreadHistory getThreadHistory(String threadId);

    /**
     * 读取线程历史，可指定是否包含详情。
     */
    AgentCoreBridgeThreadHistory getThreadHistory(String threadId, boolean includeDetails);

    List<String> filterThreadsWithMessages(List<String> threadIds);

    AgentCoreBridgeRunMessagesResult listThreadMessages(String threadId, int limit);

    /**
     * beforeId and afterId are boxed, so a caller may pass null for either; the two-argument
     * overload takes only a limit.
     */
    AgentCoreBridgeRunMessagesResult listThreadMessages(String threadId, int limit, Long beforeId, Long afterId);

    AgentCoreBridgeRunEventsResult listRunEvents(String threadId, String runId);

    AgentCoreBridgeAppendMessagesResult appendThreadMessages(String threadId, AgentCoreBridgeAppendMessagesRequest request);

    AgentCoreBridgeScheduledPushJobSubmitResult submitScheduledPushJob(
            AgentCoreBridgeScheduledPushJobSubmitRequest request);

    /**
     * 执行后台定时推送。
     */
    AgentCoreBridgeScheduledPushExecuteResult executeScheduledPush(AgentCoreBridgeScheduledPushExecuteRequest request);

    AgentCoreBridgeThreadDeleteResult deleteThread(String threadId);

    /**
     * Two cancelRun overloads exist: this one names the run by id alone, the three-argument one
     * also passes the thread and user ids.
     */
    void cancelRun(String runId);

    AgentCoreBridgeRunStream openRunStream(AgentCoreBridgeRunRequest request);

    /**
     * Joins a run by thread, run and stream id, whereas openRunStream starts from a full run
     * request.
     */
    AgentCoreBridgeRunStream joinRunStream(String threadId, String runId, String streamId);

    void cancelRun(String threadId, String runId, String userId);

    AgentCoreBridgeArtifact getArtifactPreview(String threadId, String runId, String artifactId);

    /**
     * offset is an Integer, so null is a possible argument; the six-argument overload adds
     * forceDownloadRefresh.
     */
    AgentCoreBridgeArtifactStream streamArtifact(String threadId, String runId, String artifactId, Integer offset,
                                                 String mode);

    AgentCoreBridgeArtifactStream streamArtifact(String threadId, String runId, String artifactId, Integer offset,
                                                 String mode, boolean forceDownloadRefresh);

    AgentArtifactContentDTO saveArtifactContent(String threadId, String runId, String artifactId,
                                                String contentType, String content);

    List<String> getSuggestions(String threadId, String query);

    /**
     * 根据智能体配置构建 LLM 配置 JSON。
     */
    JSONObject buildLlmConfigJson(AgentBean agentBean);

    AgentCoreBridgeSseStream openLLMCheckStream(LLMConfigBean llmConfig,
                                                AgentCoreBridgeLlmCheckStage llmCheckStage,
                                                Consumer<AgentCoreBridgeSseStream> streamReadyCallback);

    /**
     * 测试 SolbeRix 地址是否可达
     *
     * @param baseUrl SolbeRix 地址
     * @param auth    认证信息
     * @return 测试结果
     */
    AgentCoreBridgeSolbeRixAddressTestResult testSolbeRixAddress(String baseUrl, Map<String, String> auth);

    /**
     * Tests the address without MCP headers.
     */
    default AgentCoreBridgeSolbeRixAddressTestResult testSolbeRixAddress(String solbeRixAddress) {
        return testSolbeRixAddress(solbeRixAddress, null);
    }

    /**
     * 获取 LLM 支持的模型列表
     *
     * @return 模型名称列表
     */
    List<String> fetchLLMModels(LLMConfigBean llmConfig);

    /**
     * 安装 skill
     */
    JSONObject installSkill(String skillName, String version, String packagePath, boolean reinstall, String storageType);

    JSONObject uploadPptxTemplate(String name, String sourceFileName, byte[] content, String authorId,
                                  String userLanguage, PptxTemplateFillSkillCustomConfig customConfig);

    ResourceLibraryThumbnailResult generateLibraryThumbnail(String format, String path, String suffix,
                                                            byte[] content, int width, int height);

    ResourceLibraryReadableResult generateLibraryReadable(String format, String path, byte[] content);

    /**
     * version is a primitive int here, while the preview and cache methods take version as a
     * String.
     */
    ResourceLibraryWorkingCopyResult syncLibraryWorkingCopy(String path, String suffix, String authorId,
                                                            String format, int version,
                                                            byte[] content);

    ResourceLibraryWorkingCopyResult getLibraryWorkingCopy(String path, String suffix);

    AgentCoreBridgeArtifactStream streamLibraryWorkingCopyPreview(String path, String suffix, String authorId,
                                                                  Integer slide);

    AgentCoreBridgeArtifactStream streamLibraryPreview(String path, String suffix, byte[] content, String format,
                                                       Integer slide, String version);

    AgentCoreBridgeArtifactStream streamLibraryPreviewCache(String resourceKey, String version, Integer slide,
                                                            String format);

    void clearLibraryPreviewCache(String resourceKey);

    /**
     * resourceKey and the String version pick the cached entry; targetVersion is an int, matching
     * the working-copy version type.
     */
    void promoteLibraryPreviewCache(String resourceKey, String version, int targetVersion);

    byte[] getPptxTemplateRevisionAsset(String templateId, String revisionId, String relativePath);

    AgentCoreBridgeUserMemory getUserMemory(String userId, String agentId);

    /**
     * Every memory operation is keyed by userId and agentId together; update and delete of a
     * single fact also need a factId.
     */
    AgentCoreBridgeUserMemory createUserMemoryFact(String userId, String agentId,
                                                   AgentCoreBridgeUserMemoryFactRequest request);

    AgentCoreBridgeUserMemory updateUserMemoryFact(String userId, String agentId, String factId,
                                                   AgentCoreBridgeUserMemoryFactRequest request);

    AgentCoreBridgeUserMemory updateUserMemorySummaries(String userId, String agentId,
                                                        AgentCoreBridgeUserMemorySummariesRequest request);

    AgentCoreBridgeUserMemory deleteUserMemoryFact(String userId, String agentId, String factId,
                                                   AgentCoreBridgeUserMemoryFactRequest request);

    /**
     * Scoped to one agent for the user; clearUserAllAgentMemories takes only the userId, with no
     * agent scope.
     */
    AgentCoreBridgeUserMemoryClearResult clearUserAgentMemory(String userId, String agentId);

    AgentCoreBridgeUserMemoryClearResult clearUserAllAgentMemories(String userId);
}
