/*
 * Pairs an external identity string with a user name; Lombok generates the builder, getters,
 * setters, equals, hashCode and toString.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImContactAccountMappingItemDTO {
  private String externalIdentity;
  private String doraUserName;
}
