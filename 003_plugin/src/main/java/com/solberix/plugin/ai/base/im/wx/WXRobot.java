/*
 * Contract for an IM robot: verifyURL answers a URL check with signature, timestamp and nonce, and
 * processQuery handles a signed message body for the robot with the given id.
 */
package com.solberix.plugin.ai.base.im.wx;

import com.solberix.plugin.ai.base.im.IMRobot;
import com.solberix.plugin.conversation.bean.config.im.IMRobotType;

import javax.servlet.http.HttpServletRequest;

public interface WXRobot extends IMRobot {
    String verifyURL(String msgSignature, String timestamp, String nonce, String echoStr, IMRobotType robotType, String id);

    String processQuery(String msgBodySignature, String timestamp, String nonce, String body, HttpServletRequest request, String id);

}
