/*
 * Holds a WeCom robot's token and AES key, in that constructor order.
 */
package com.solberix.plugin.conversation.bean.config.im;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WeComRobotParams implements IMRobotParams {
    private String token;
    private String aesKey;
}
