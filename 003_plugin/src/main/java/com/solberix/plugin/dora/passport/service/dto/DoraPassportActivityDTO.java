/*
 * Activity status: enabled and active flags with event name and time span, with Lombok-generated
 * accessors, constructors and builder.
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
public class DoraPassportActivityDTO {
    private boolean enabled;
    private boolean active;
    private String eventName;
    private long eventStartTime;
    private long eventEndTime;
}
