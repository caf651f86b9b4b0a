/*
 * Fills the connector exception mapping when the plugin starts. Each entry pairs a caught
 * exception class with a handler that throws the exception to report in its place. The entries for
 * Exception, AIVersionError, AIServerOpenSessionError and AIServerHostPortError translate to a
 * different type. Every other entry rethrows a fresh, argument-free instance of the same type it
 * is keyed by. The mapping holds these entries only after onStart has run.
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
import com.solberix.plugin.conversation.exception.ParserNotFoundException;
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
     * Obtained once from AIExceptionHandlerMapper.getConnectorMapper() when the starter is
     * constructed, and onStart only adds entries to it.
     */
    private final AIExceptionHandlerMapper connectorExceptionHandlerMapper = AIExceptionHandlerMapper.getConnectorMapper();

    @Override
    public void onStart() {
        // 初始化异常映射
        connectorExceptionHandlerMapper.put(Exception.class, () -> {
            // A failure keyed as plain Exception is reported as AIServerError. The new instance is
            // built without arguments, so the original message and cause are not passed on.
            throw new AIServerError();
        });
        connectorExceptionHandlerMapper.put(AIVersionError.class, () -> {
            // A version error surfaces as the server-side version error type.
            throw new AIServerVersionError();
        });
        connectorExceptionHandlerMapper.put(AIServerOpenSessionError.class, () -> {
            // A failed session opening surfaces as AIServerSessionError.
            throw new AIServerSessionError();
        });
        connectorExceptionHandlerMapper.put(AIServerHostPortError.class, () -> {
            // Host/port errors get their own type, AIHostPortAbsentException, rather than falling
            // to the generic server error.
            throw new AIHostPortAbsentException();
        });
        // 直接出报表ops地址错误
        connectorExceptionHandlerMapper.put(FineAIOpsAddressNotFoundException.class, () -> {
            // Same-type entries like this one keep the exception's class but replace the instance
            // with a new one built without arguments. Any message or cause on the caught object
            // does not travel with it.
            throw new FineAIOpsAddressNotFoundException();
        });
        connectorExceptionHandlerMapper.put(AIOutlierCheckError.class, () -> {
            throw new AIOutlierCheckError();
        });
        connectorExceptionHandlerMapper.put(AIPredictError.class, () -> {
            throw new AIPredictError();
        });
        connectorExceptionHandlerMapper.put(AIPrivateCloudUnableToConnectException.class, () -> {
            throw new AIPrivateCloudUnableToConnectException();
        });
        connectorExceptionHandlerMapper.put(AIFineAIConnectError.class, () -> {
            throw new AIFineAIConnectError();
        });
        connectorExceptionHandlerMapper.put(AILLMConnectError.class, () -> {
            throw new AILLMConnectError();
        });
        connectorExceptionHandlerMapper.put(CopilotReasoningLLMUnableToConnectException.class, () -> {
            throw new CopilotReasoningLLMUnableToConnectException();
        });
        connectorExceptionHandlerMapper.put(AgentArtifactNotFoundException.class, () -> {
            throw new AgentArtifactNotFoundException();
        });
        connectorExceptionHandlerMapper.put(ParserNotFoundException.class, () -> {
            throw new ParserNotFoundException();
        });
    }
}
