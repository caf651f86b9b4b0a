/*
 * Holds an app id, app secret and configured flag; the builder leaves configured false unless it
 * is set.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImFeishuAppIntegrationConfigDTO {
  private String appId;
  private String appSecret;
  private boolean configured;
}
