/*
 * Holds an activity config update and turns it into the service layer's config DTO.
 */
package com.solberix.plugin.dora.passport.controller.request;

import com.solberix.plugin.dora.passport.service.dto.DoraPassportActivityConfigDTO;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class DoraPassportActivityConfigUpdateRequest {
    /**
     * When the builder leaves fields unset, strings default to empty and both times to -1.
     */
    @Builder.Default
    private String eventName = "";
    @Builder.Default
    private long eventStartTime = -1L;
    @Builder.Default
    private long eventEndTime = -1L;
    @Builder.Default
    private String eventInviteCode = "";

    /**
     * Null strings, which the setters or all-args constructor allow, become empty strings; the two
     * times are copied as they are.
     */
    public DoraPassportActivityConfigDTO toConfigDTO() {
        return DoraPassportActivityConfigDTO.builder()
                .eventName(eventName == null ? "" : eventName)
                .eventStartTime(eventStartTime)
                .eventEndTime(eventEndTime)
                .eventInviteCode(eventInviteCode == null ? "" : eventInviteCode)
                .build();
    }
}
