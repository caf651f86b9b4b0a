/*
 * Links a channel's external identity and display name to a doraUserName and status; Lombok
 * generates builder, accessors and field-based equality.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ImUserMappingDTO {
    private String channelType;
    private String externalIdentity;
    private String externalDisplayName;
    private String doraUserName;
    private String status;
}
