/*
 * Carries the outcome of creating a key: identity and name, the key value with its preview,
 * granted permission codes, usage count, last access time, expiry and creation time.
 */
package com.solberix.plugin.dora.agent.service.dto.key;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
/**
 * @Package com.solberix.plugin.dora.agent.service.dto.key
 */
public class OpenClawKeyCreateResultDTO {
    private String id;
    private String name;
    private String key;
    private String keyPreview;
    private Set<String> permissionCodes;
    private Long usageCount;
    private Long lastAccessTime;
    private Long expiresIn;
    private Long createdTime;
}
