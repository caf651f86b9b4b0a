/*
 * Holds a DingTalk robot's client id, client secret and template id; the all-args constructor
 * takes them in that order.
 */
package com.solberix.plugin.conversation.bean.config.im;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DingTalkRobotParams implements IMRobotParams {
    private String clientId;
    private String clientSecret;
    private String templateId;
}
