package com.fr.decision.webservice.utils;

import java.util.Collections;
import java.util.Set;

/**
 * Host stand-in: the BI platform's DecisionStatusService, with only the members the plug-in calls.
 */
public class DecisionStatusService {

    private static final StatusService LOGIN_STATUS_SERVICE = new StatusService();

    /**
     * The store of logins, keyed by token or SSO ticket.
     */
    public static StatusService loginStatusService() {
        return LOGIN_STATUS_SERVICE;
    }

    private static final WebSocketService WEB_SOCKET_SERVICE = new WebSocketService();

    /**
     * The browsers connected over web socket, by user alias. The stand-in host keeps no web socket
     * connections.
     */
    public static WebSocketService webSocketService() {
        return WEB_SOCKET_SERVICE;
    }

    public static final class WebSocketService {
        /**
         * The client keys connected under the alias: none.
         */
        public Set<String> keysOfSameAlias(String alias) {
            return Collections.emptySet();
        }
    }
}
