/*
 * Holds an endpoint string and a source label, with a Lombok-generated builder, getters and
 * setters.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImJavaGatewayConfigDTO {
  private String javaImEndpoint;
  private String source;
}
