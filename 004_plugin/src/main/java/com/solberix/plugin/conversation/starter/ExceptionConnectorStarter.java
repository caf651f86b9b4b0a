/*
 * On start, fills the connector exception mapper with handlers that each throw a different AI
 * server exception in place of the caught class.
 */
package com.solberix.plugin.conversation.starter;

import com.solberix.plugin.conversation.exception.AIHostPortAbsentException;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.AIServerHostPortError;
import com.solberix.plugin.conversation.exception.AIServerOpenSessionError;
import com.solberix.plugin.conversation.exception.AIServerSessionError;
import com.solberix.plugin.conversation.exception.AIServerVersionError;
import com.solberix.plugin.conversation.exception.AIVersionError;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandlerMapper;

public class ExceptionConnectorStarter implements AIPluginStarter {

    /**
     * Fetched from the static accessor when the starter is built; onStart only writes entries into
     * it.
     */
    private final AIExceptionHandlerMapper connectorExceptionHandlerMapper = AIExceptionHandlerMapper.getConnectorMapper();

    @Override
    public void onStart() {
        // Every handler here only throws and returns nothing; Exception.class is the broadest key
        // registered.
        connectorExceptionHandlerMapper.put(Exception.class, () -> {
            throw new AIServerError();
        });
        connectorExceptionHandlerMapper.put(AIVersionError.class, () -> {
            throw new AIServerVersionError();
        });
        connectorExceptionHandlerMapper.put(AIServerOpenSessionError.class, () -> {
            throw new AIServerSessionError();
        });
        // Each exception thrown in this method has its own entry in the controller mapper's table.
        connectorExceptionHandlerMapper.put(AIServerHostPortError.class, () -> {
            throw new AIHostPortAbsentException();
        });
    }
}
