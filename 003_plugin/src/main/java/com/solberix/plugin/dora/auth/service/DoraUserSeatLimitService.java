/*
 * Seat quota checks by user type; the one-argument checkSeatLimit is the two-argument check with
 * an increment of one.
 */
package com.solberix.plugin.dora.auth.service;

import com.solberix.plugin.dora.auth.service.dto.DoraUserSeatAvailabilityDTO;

public interface DoraUserSeatLimitService {
    default void checkSeatLimit(String userType) {
        checkSeatLimit(userType, 1);
    }

    void checkSeatLimit(String userType, int increment);

    DoraUserSeatAvailabilityDTO getSeatAvailability(String userType);
}
