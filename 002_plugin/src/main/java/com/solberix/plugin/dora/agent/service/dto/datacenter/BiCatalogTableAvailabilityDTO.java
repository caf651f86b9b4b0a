/*
 * Holds an immutable verdict on whether a table can be used, created only through two static
 * factories; a reason travels with the unavailable case only.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter;

/**
 * Data Center table availability DTO.
 */
public class BiCatalogTableAvailabilityDTO {
    private final boolean available;
    /**
     * Null whenever available is true.
     */
    private final String unavailableReason;

    public static BiCatalogTableAvailabilityDTO available() {
        return new BiCatalogTableAvailabilityDTO(true, null);
    }

    public static BiCatalogTableAvailabilityDTO unavailable(final String reason) {
        return new BiCatalogTableAvailabilityDTO(false, reason);
    }

    public boolean isAvailable() {
        return available;
    }

    public String getUnavailableReason() {
        return unavailableReason;
    }

    /**
     * Private so the factories alone pair the flag with its reason.
     */
    private BiCatalogTableAvailabilityDTO(final boolean available, final String unavailableReason) {
        this.available = available;
        this.unavailableReason = unavailableReason;
    }
}
