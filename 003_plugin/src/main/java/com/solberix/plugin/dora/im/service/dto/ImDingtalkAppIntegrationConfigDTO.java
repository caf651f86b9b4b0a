/*
 * Holds corp, client and secret strings plus a configured flag; Lombok supplies the builder and
 * accessors, with isConfigured as the flag's getter.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImDingtalkAppIntegrationConfigDTO {
  private String corpId;
  private String clientId;
  private String clientSecret;
  private boolean configured;
}
