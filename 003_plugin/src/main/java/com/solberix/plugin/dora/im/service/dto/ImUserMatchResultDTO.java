/*
 * Holds one match outcome for an external identity under a channel and match mode; matched is
 * primitive, so omitting it yields false.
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
public class ImUserMatchResultDTO {
    private String channelType;
    private String matchMode;
    private String externalIdentity;
    private String doraUserName;
    private boolean matched;
}
