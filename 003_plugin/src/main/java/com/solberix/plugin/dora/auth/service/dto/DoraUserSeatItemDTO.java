/*
 * Reports seat usage for one user type: the limit, the used and available counts, and an unlimited
 * flag. The class only stores these values and does not derive or cross-check them.
 */
package com.solberix.plugin.dora.auth.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户名额项。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoraUserSeatItemDTO {

    private String userType;
    private int seatLimit;
    private int usedSeatCount;
    private int availableSeatCount;
    private boolean unlimited;
}
