/*
 * Marks IM robots that run on the Feishu platform.
 */
package com.solberix.plugin.ai.base.im.feishu;

import com.solberix.plugin.ai.base.im.IMRobot;

public interface FeiShuRobot extends IMRobot {
}
