/*
 * Holds a single enabled flag, with Lombok-generated accessors, constructors and builder.
 */
package com.solberix.plugin.dora.passport.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoraPassportConfigDTO {
    private boolean enabled;
}
