/*
 * Lombok data holder with builder grouping caller identity, channel, trace id, confirmation flag,
 * user authority and locale for a request.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Locale;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OpenClawRequestContextDTO {

    private String externalUserId;

    private String channelType;

    private String traceId;

    /**
     * Primitive, so false unless explicitly set.
     */
    private boolean userConfirmed;

    private UserAuthority userAuthority;

    private Locale locale;
}
