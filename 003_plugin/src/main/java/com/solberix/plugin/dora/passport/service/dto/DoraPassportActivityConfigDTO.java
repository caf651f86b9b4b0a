/*
 * Activity settings: an event name, start and end times, and an invite code, with Lombok-generated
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
public class DoraPassportActivityConfigDTO {
    private String eventName;
    private long eventStartTime;
    private long eventEndTime;
    private String eventInviteCode;
}
