/*
 * Marker type grouping DingTalk robots under the IM robot contract.
 */
package com.solberix.plugin.ai.base.im.dingtalk;

import com.solberix.plugin.ai.base.im.IMRobot;

public interface DingTalkRobot extends IMRobot {
}
