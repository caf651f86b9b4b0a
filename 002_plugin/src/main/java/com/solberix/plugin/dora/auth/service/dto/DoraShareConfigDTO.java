/*
 * Carries the public-share flag; Lombok generates accessors and both constructors.
 */
package com.solberix.plugin.dora.auth.service.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DoraShareConfigDTO {
    private boolean publicShareEnabled;
}
