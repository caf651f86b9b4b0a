/*
 * Holds a Feishu robot's app id and app secret, in that constructor order.
 */
package com.solberix.plugin.conversation.bean.config.im;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FeiShuRobotParams implements IMRobotParams {
    private String appId;
    private String appSecret;
}
