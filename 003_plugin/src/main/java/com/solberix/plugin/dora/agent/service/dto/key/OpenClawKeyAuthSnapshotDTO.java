/*
 * Holds a key's owner, permission codes, status and expiry settings, and answers permission and
 * expiry checks from those fields alone. Expiry counts expiresIn as whole days added to
 * createdTime, which is compared in milliseconds against the caller's clock.
 */
package com.solberix.plugin.dora.agent.service.dto.key;

import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyStatus;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
/**
 * @Package com.solberix.plugin.dora.agent.service.dto.key
 */
public class OpenClawKeyAuthSnapshotDTO {
    private String keyId;
    private String ownerUserId;
    private String ownerUserName;
    private Set<String> permissionCodes;
    private Long expiresIn;
    private Long createdTime;
    private OpenClawKeyStatus status;

    /**
     * A null code or an unset permission set both yield false, so no null check is needed by
     * callers.
     */
    public boolean hasPermission(String permissionCode) {
        return permissionCode != null
                && permissionCodes != null
                && permissionCodes.contains(permissionCode);
    }

    public boolean isExpired(long now) {
        // Null or negative expiresIn means the key never expires.
        if (expiresIn == null || expiresIn < 0) {
            return false;
        }
        if (createdTime == null) {
            return false;
        }
        // Example: createdTime 1000, expiresIn 1 gives 86,401,000; now 86,401,001 is expired,
        // exactly 86,401,000 is not.
        return createdTime + TimeUnit.DAYS.toMillis(expiresIn) < now;
    }

    public Set<String> safePermissionCodes() {
        return permissionCodes == null ? Collections.emptySet() : permissionCodes;
    }
}
