/*
 * Request body carrying only the invite code used for an activity upgrade, with no default.
 */
package com.solberix.plugin.dora.passport.controller.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class DoraPassportActivityUpgradeRequest {
    private String inviteCode;
}
