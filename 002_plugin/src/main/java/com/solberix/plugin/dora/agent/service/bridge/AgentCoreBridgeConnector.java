/*
 * Declares the operations the plugin calls on the agent core bridge: thread history and messages,
 * run streams and cancellation, artifacts, scheduled pushes, LLM configuration and checks, skill
 * and PPTX template installation, resource-library previews and working copies, and per-user agent
 * memory. The benchmark service hands an implementation to BenchmarkResultExtractor to read back
 * the outcome of a run. The only behavior defined here is the default single-argument
 * testSolbeRixAddress, which calls the two-argument form with null headers. Each other method is
 * abstract, so what it returns on a missing thread or file depends on the implementation.
 */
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

public interface AgentCoreBridgeConnector {
    /**
     * Kept only as a deprecated lookup; the getThreadHistory overloads below return history, and
     * one of them lets the caller leave out messages.
     */
    @Deprecated
    AgentCoreBridgeThread getThread(String threadId);

    /**
     * 读取线程历史。
     */
    AgentCoreBridgeThreadHistory getThreadHistory(String threadId);

    /**
     * 读取线程历史，可指定是否包含消息。
     */
    AgentCoreBridgeThreadHistory getThreadHistory(String threadId, boolean includeMessages);

    /**
     * Takes a list of thread ids and returns a list of thread ids.
     */
    List<String> filterThreadsWithMessages(List<String> threadIds);

    /**
     * Here limit is a primitive int, so it must always be given, while the paging bounds exist
     * only on the four-argument overload.
     */
    AgentCoreBridgeRunMessagesResult listThreadMessages(String threadId, int limit);

    /**
     * beforeSeq and afterSeq are boxed, so a caller may pass null for either; the two-argument
     * overload takes only a limit.
     */
    AgentCoreBridgeRunMessagesResult listThreadMessages(String threadId, int limit, Long beforeSeq, Long afterSeq);

    /**
     * Events are addressed by thread id together with run id, so one thread can hold several runs.
     */
    AgentCoreBridgeRunEventsResult listRunEvents(String threadId, String runId);

    /**
     * Messages are added through a request object and the outcome comes back as a result object,
     * not void.
     */
    AgentCoreBridgeAppendMessagesResult appendThreadMessages(String threadId, AgentCoreBridgeAppendMessagesRequest request);

    /**
     * Scheduled pushes have two separate request and result pairs: this one submits a job, and
     * executeScheduledPush below runs a push.
     */
    AgentCoreBridgeScheduledPushJobSubmitResult submitScheduledPushJob(
            AgentCoreBridgeScheduledPushJobSubmitRequest request);

    /**
     * 执行后台定时推送。
     */
    AgentCoreBridgeScheduledPushExecuteResult executeScheduledPush(AgentCoreBridgeScheduledPushExecuteRequest request);

    /**
     * Returns a result object, while both cancelRun overloads return void.
     */
    AgentCoreBridgeThreadDeleteResult deleteThread(String threadId);

    /**
     * Two cancelRun overloads exist: this one names the thread alone, the three-argument one also
     * names the run and passes the cancel action.
     */
    void cancelRun(String threadId);

    /**
     * Starts a stream from a full run request; joinRunStream attaches to a run that already
     * exists.
     */
    AgentCoreBridgeRunStream openRunStream(AgentCoreBridgeRunRequest request);

    /**
     * Joins a run by thread and run id, resuming after the last event id, whereas openRunStream
     * starts from a full run request.
     */
    AgentCoreBridgeRunStream joinRunStream(String threadId, String runId, String lastEventId);

    void cancelRun(String threadId, String runId, String action);

    /**
     * Every artifact method takes a userId next to the thread id and path.
     */
    AgentCoreBridgeArtifact getArtifactPreview(String threadId, String path, String userId);

    /**
     * page is an Integer, so null is a possible argument; the six-argument overload adds
     * portableHtml.
     */
    AgentCoreBridgeArtifactStream streamArtifact(String threadId, String path, String format, Integer page,
                                                 String userId);

    AgentCoreBridgeArtifactStream streamArtifact(String threadId, String path, String format, Integer page,
                                                 String userId, boolean portableHtml);

    /**
     * Content is passed as a String together with its content type, and the saved state comes back
     * as a DTO.
     */
    AgentArtifactContentDTO saveArtifactContent(String threadId, String path, String content,
                                                String contentType, String userId);

    /**
     * The request body is passed as a raw String, and the suggestions come back as a list of
     * Strings.
     */
    List<String> getSuggestions(String threadId, String requestBody);

    /**
     * 根据智能体配置构建 LLM 配置 JSON。
     */
    JSONObject buildLlmConfigJson(AgentBean agentBean);

    /**
     * The caller chooses the check stage and passes an onOpen callback that receives the opened
     * stream.
     */
    AgentCoreBridgeSseStream openLLMCheckStream(LLMConfigBean bean,
                                                AgentCoreBridgeLlmCheckStage llmCheckStage,
                                                Consumer<AgentCoreBridgeSseStream> onOpen);

    /**
     * 测试 SolbeRix 地址是否可达
     *
     * @param address SolbeRix 地址
     * @param mcpHeaders    MCP 认证请求头
     * @return 测试结果
     */
    AgentCoreBridgeSolbeRixAddressTestResult testSolbeRixAddress(String address, Map<String, String> mcpHeaders);

    /**
     * Tests the address without MCP headers.
     */
    default AgentCoreBridgeSolbeRixAddressTestResult testSolbeRixAddress(String solbeRixAddress) {
        // Because this default passes null for mcpHeaders, any implementation of the two-argument
        // method must accept null headers.
        return testSolbeRixAddress(solbeRixAddress, null);
    }

    /**
     * 获取 LLM 支持的模型列表
     *
     * @return 模型名称列表
     */
    List<String> fetchLLMModels(LLMConfigBean bean);

    /**
     * 安装 skill
     */
    JSONObject installSkill(String threadId, String path, String creatorId, boolean overwrite, String userId);

    /**
     * Takes the template as raw bytes with its source file name, plus an optional template id and
     * name and a custom skill config.
     */
    JSONObject uploadPptxTemplate(String name, String sourceFileName, byte[] fileBytes, String templateId,
                                  String templateName, PptxTemplateFillSkillCustomConfig customConfig);

    /**
     * Generates a thumbnail from in-memory file bytes at the requested width and height in ints.
     */
    ResourceLibraryThumbnailResult generateLibraryThumbnail(String fileType, String fileName, String contentType,
                                                            byte[] fileBytes, int width, int height);

    ResourceLibraryReadableResult generateLibraryReadable(String fileName, String contentType, byte[] fileBytes);

    /**
     * revision is a primitive int here, while the preview and cache methods take a String
     * previewCacheKey.
     */
    ResourceLibraryWorkingCopyResult syncLibraryWorkingCopy(String fileId, String sessionId, String fileName,
                                                            String contentType, int revision,
                                                            byte[] fileBytes);

    /**
     * Working copies are addressed by fileId together with sessionId, which are the same keys used
     * by sync and the working-copy preview.
     */
    ResourceLibraryWorkingCopyResult getLibraryWorkingCopy(String fileId, String sessionId);

    AgentCoreBridgeArtifactStream streamLibraryWorkingCopyPreview(String fileId, String sessionId, String format,
                                                                  Integer page);

    /**
     * Previews from the supplied bytes and tags them with previewCacheKey;
     * streamLibraryPreviewCache below reads by that key without needing the bytes.
     */
    AgentCoreBridgeArtifactStream streamLibraryPreview(String fileName, String contentType, byte[] fileBytes, String format,
                                                       Integer page, String previewCacheKey);

    AgentCoreBridgeArtifactStream streamLibraryPreviewCache(String fileName, String format, Integer page,
                                                            String previewCacheKey);

    /**
     * Clears entries by a key prefix rather than one exact key.
     */
    void clearLibraryPreviewCache(String previewCachePrefix);

    /**
     * fileId and sessionId pick the cached entry; revision is an int, matching the working-copy
     * revision type.
     */
    void promoteLibraryPreviewCache(String fileId, String sessionId, int revision);

    /**
     * Returns the asset as raw bytes, addressed by agent name, revision id and asset path.
     */
    byte[] getPptxTemplateRevisionAsset(String agentName, String revisionId, String assetPath);

    /**
     * Reads the whole memory record for one agent and user pair.
     */
    AgentCoreBridgeUserMemory getUserMemory(String agentName, String userId);

    /**
     * Every memory operation is keyed by agentName and userId together; update and delete of a
     * single fact also need a factId.
     */
    AgentCoreBridgeUserMemory createUserMemoryFact(String agentName, String userId,
                                                   AgentCoreBridgeUserMemoryFactRequest request);

    AgentCoreBridgeUserMemory updateUserMemoryFact(String agentName, String userId, String factId,
                                                   AgentCoreBridgeUserMemoryFactRequest request);

    AgentCoreBridgeUserMemory updateUserMemorySummaries(String agentName, String userId,
                                                        AgentCoreBridgeUserMemorySummariesRequest request);

    AgentCoreBridgeUserMemory deleteUserMemoryFact(String agentName, String userId, String factId,
                                                   AgentCoreBridgeUserMemoryFactRequest request);

    /**
     * Clears memory for one agent and user; clearUserAllAgentMemories below takes only userId and
     * covers every agent of that user.
     */
    AgentCoreBridgeUserMemoryClearResult clearUserAgentMemory(String agentName, String userId);

    AgentCoreBridgeUserMemoryClearResult clearUserAllAgentMemories(String userId);
}
