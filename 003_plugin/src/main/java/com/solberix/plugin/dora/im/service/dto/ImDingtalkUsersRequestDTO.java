/*
 * Carries a corp id, client id and client secret as one request object, created through the Lombok
 * builder.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImDingtalkUsersRequestDTO {
  private String corpId;
  private String clientId;
  private String clientSecret;
}
