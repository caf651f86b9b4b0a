/*
 * Request body holding a single on/off flag for the passport config, which the builder defaults to
 * false.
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
public class DoraPassportConfigUpdateRequest {
    @Builder.Default
    private boolean enabled = false;
}
