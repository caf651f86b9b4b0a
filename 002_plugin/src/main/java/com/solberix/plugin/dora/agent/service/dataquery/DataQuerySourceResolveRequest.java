/*
 * Holds the inputs one source-resolution call passes to every DataQuerySourceStrategy: the source
 * reference, session, user and that user's authority.
 */
package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataQuerySourceResolveRequest {

    private String sourceRef;
    private String sessionId;
    private String userId;
    private UserAuthority userAuthority;
}
