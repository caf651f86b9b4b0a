package com.solberix.plugin.dora.agent.service.dto.key;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

/**
 * OpenClaw Key 信息 DTO
 * <p>
 * 用于返回 OpenClaw Key 的完整信息，包括权限、使用情况等
 * </p>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OpenClawKeyDTO {
    /**
     * Key ID
     */
    private String id;

    /**
     * Key 名称
     */
    private String name;

    /**
     * 所有者用户名
     */
    private String ownerUserName;

    /**
     * Key 预览（脱敏）
     */
    private String keyPreview;

    /**
     * 权限编码列表
     */
    private Set<String> permissionCodes;

    /**
     * 调用次数
     */
    private Long usageCount;

    /**
     * 最后访问时间 (timestamp)
     */
    private Long lastAccessTime;

    /**
     * 过期时间
     */
    private Long expiresIn;

    /**
     * 创建时间 (timestamp)
     */
    private Long createdTime;
}
