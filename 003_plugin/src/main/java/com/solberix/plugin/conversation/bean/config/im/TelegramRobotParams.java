/*
 * Connection settings for a Telegram robot, stored as JSON under the type name TELEGRAM.
 */
package com.solberix.plugin.conversation.bean.config.im;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TelegramRobotParams implements IMRobotParams {
    private String botToken;
    private String webhookSecret;
    private String apiBaseUrl;
}
