package com.fr.web.socketio;

/**
 * Host stand-in: the BI platform's WebSocketToolBox, with only the members the plug-in calls.
 */
public class WebSocketToolBox {
}
