/*
 * Registers the connector exception translations when the plugin starts. Each put pairs a thrown
 * exception type with a no-argument handler that throws a replacement exception. Some entries map
 * a lower-level error to a different type, such as a host/port error to AIHostPortAbsentException,
 * while the rest rethrow a fresh instance of the same type. Because handlers take no arguments,
 * the replacement never carries the original's message or cause. Entries go into the shared mapper
 * returned by AIExceptionHandlerMapper.getConnectorMapper and apply to any code that consults it.
 */
package com.solberix.plugin.conversation.starter;

import com.solberix.plugin.conversation.exception.AIHostPortAbsentException;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.AIServerHostPortError;
import com.solberix.plugin.conversation.exception.AIServerOpenSessionError;
import com.solberix.plugin.conversation.exception.AIServerSessionError;
import com.solberix.plugin.conversation.exception.AIServerVersionError;
import com.solberix.plugin.conversation.exception.AIVersionError;
import com.solberix.plugin.conversation.exception.AgentArtifactNotFoundException;
import com.solberix.plugin.conversation.exception.ai.AIFineAIConnectError;
import com.solberix.plugin.conversation.exception.ai.AILLMConnectError;
import com.solberix.plugin.conversation.exception.ai.AIOutlierCheckError;
import com.solberix.plugin.conversation.exception.ai.AIPredictError;
import com.solberix.plugin.conversation.exception.copilot.AIPrivateCloudUnableToConnectException;
import com.solberix.plugin.conversation.exception.copilot.CopilotReasoningLLMUnableToConnectException;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandlerMapper;
import com.solberix.plugin.copilot.exception.FineAIOpsAddressNotFoundException;

public class ExceptionConnectorStarter implements AIPluginStarter {

    /**
     * Fetched once per starter instance; every registration below writes into this shared
     * connector mapper.
     */
    private final AIExceptionHandlerMapper connectorExceptionHandlerMapper =
            AIExceptionHandlerMapper.getConnectorMapper();

    @Override
    public void onStart() {
        // Registered for Exception itself, the broadest type here; AIExceptionHandlerMapper
        // decides which entry wins for a subclass that also has its own entry.
        connectorExceptionHandlerMapper.put(Exception.class, () -> {
            throw new AIServerError();
        });
        //加载模型上报的AI模块版本不匹配
        connectorExceptionHandlerMapper.put(AIVersionError.class, () -> {
            throw new AIServerVersionError();
        });

        // An open-session failure reported by the server is turned into the general session error
        // type.
        connectorExceptionHandlerMapper.put(AIServerOpenSessionError.class, () -> {
            throw new AIServerSessionError();
        });

        //HOST PORT 地址不存在
        connectorExceptionHandlerMapper.put(AIServerHostPortError.class, () -> {
            throw new AIHostPortAbsentException();
        });

        //ai服务未配置地址
        connectorExceptionHandlerMapper.put(FineAIOpsAddressNotFoundException.class, () -> {
            // Same type in and out: the handler swaps the caught instance for a new one of the
            // same class that has no message.
            throw new FineAIOpsAddressNotFoundException();
        });
        
        //离群点
        connectorExceptionHandlerMapper.put(AIOutlierCheckError.class, () -> {
            throw new AIOutlierCheckError();
        });

        //预测报错
        connectorExceptionHandlerMapper.put(AIPredictError.class, () -> {
            throw new AIPredictError();
        });


        //私有云大模型连接异常
        connectorExceptionHandlerMapper.put(AIPrivateCloudUnableToConnectException.class, () -> {
            throw new AIPrivateCloudUnableToConnectException();
        });


        //FineAI连接异常
        connectorExceptionHandlerMapper.put(AIFineAIConnectError.class, () -> {
            throw new AIFineAIConnectError();
        });


        //LLM连接异常
        connectorExceptionHandlerMapper.put(AILLMConnectError.class, () -> {
            throw new AILLMConnectError();
        });


        //推理大模型连接异常
        connectorExceptionHandlerMapper.put(CopilotReasoningLLMUnableToConnectException.class, () -> {
            throw new CopilotReasoningLLMUnableToConnectException();
        });

        //agent插件加载异常
        connectorExceptionHandlerMapper.put(AgentArtifactNotFoundException.class, () -> {
            throw new AgentArtifactNotFoundException();
        });
    }
}
