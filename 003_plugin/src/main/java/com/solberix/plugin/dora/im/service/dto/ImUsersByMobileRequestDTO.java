/*
 * Bundles channel type, mobile number and channel credentials for a users-by-mobile lookup;
 * besides the builder it offers no-argument and all-argument constructors.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ImUsersByMobileRequestDTO {
    private String channelType;
    private String mobile;
    private ImChannelCredentialDTO credentials;
}
