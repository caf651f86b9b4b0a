/*
 * Describes one requested binding of an external identity, with its display name, to a user name.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImUserMappingBatchBindItemDTO {
    private String externalIdentity;
    private String externalDisplayName;
    private String doraUserName;
}
