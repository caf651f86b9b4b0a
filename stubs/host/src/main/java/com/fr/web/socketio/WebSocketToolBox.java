package com.fr.web.socketio;

/**
 * Host stand-in: the BI platform's WebSocketToolBox, with only the members the plug-in calls.
 */
public class WebSocketToolBox {
    /**
     * Sends an event to one connected browser client. The stand-in host keeps no web socket
     * connections (see DecisionStatusService.webSocketService), so there is nobody to send to.
     */
    public static void sendEvent(String client, String event, Object message) {
    }
}
