package com.solberix.plugin.dora.agent.service.llm.strategy;

import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.core.llm.DoraLLMInvokeResult;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmMessage;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmTool;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.StreamingResponseHandler;

import java.util.List;
import java.util.function.Consumer;

/**
 * LLM 聊天完成策略接口
 *
 * <p>封装不同 API 协议（OpenAI、Azure 等）的请求构建、发送和响应解析逻辑。
 * 每个实现类对应一种 API 协议变种。
 */
public interface LLMChatStrategy {

    /**
     * 非流式聊天完成
     *
     * @param config         LLM 客户端配置
     * @param modelId        模型 ID
     * @param messages       对话消息列表
     * @param tools          工具定义列表
     * @param timeoutSeconds 超时时间（秒）
     * @return 调用结果
     */
    DoraLLMInvokeResult chat(LLMClientConfig config, String modelId,
                              List<DoraLlmMessage> messages,
                              List<DoraLlmTool> tools,
                              int timeoutSeconds);

    /**
     * 流式纯文本聊天完成
     *
     * @param config         LLM 客户端配置
     * @param modelId        模型 ID
     * @param messages       对话消息列表
     * @param timeoutSeconds 超时时间（秒）
     * @param handler        流式响应回调处理器
     */
    void chatStream(LLMClientConfig config, String modelId,
                    List<DoraLlmMessage> messages,
                    int timeoutSeconds,
                    StreamingResponseHandler<AiMessage> handler);

    /**
     * 流式聊天完成（支持 Tool Calling）
     *
     * @param config         LLM 客户端配置
     * @param modelId        模型 ID
     * @param messages       对话消息列表
     * @param tools          工具定义列表
     * @param timeoutSeconds 超时时间（秒）
     * @param onToken        每个文本 token 到达时的回调
     * @return 完整的调用结果（含 tool calls）
     */
    DoraLLMInvokeResult chatWithToolsStream(LLMClientConfig config, String modelId,
                                             List<DoraLlmMessage> messages,
                                             List<DoraLlmTool> tools,
                                             int timeoutSeconds,
                                             Consumer<String> onToken);
}
