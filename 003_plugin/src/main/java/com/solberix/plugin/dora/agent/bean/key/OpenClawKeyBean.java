/*
 * Converts a key between its business form and its storage entity. In the business form the
 * permission codes are a set; in the entity they are one comma-separated string. toEntity and
 * fromEntity copy every other field unchanged. joinPermissionCodes and splitPermissionCodes handle
 * the set-to-string step in each direction. A round trip keeps the codes but trims surrounding
 * spaces and drops blank entries.
 */
package com.solberix.plugin.dora.agent.bean.key;

import com.solberix.plugin.dora.agent.entity.key.OpenClawKeyEntity;
import lombok.Builder;
import lombok.Data;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * OpenClaw key Bean，封装 OpenClaw 调用 key 信息。
 * <p>
 * 说明：
 * 与 OpenClawKeyEntity 区分：Entity 面向持久化，Bean 面向业务转换。
 */
@Builder
@Data
public class OpenClawKeyBean {

    /**
     * 主键 id。
     */
    private String id;

    /**
     * key 名称。
     */
    private String name;

    /**
     * 归属用户 id。
     */
    private String ownerUserId;

    /**
     * 归属用户名。
     */
    private String ownerUserName;

    /**
     * 加密后的 key 值。
     */
    private String encryptedKey;

    /**
     * key 预览值。
     */
    private String keyPreview;

    /**
     * key 拥有权限编码集合。
     */
    private Set<String> permissionCodes;

    /**
     * 使用次数。
     */
    private Long usageCount;

    /**
     * 最后访问时间戳。
     */
    private Long lastAccessTime;

    /**
     * 过期时间戳。
     */
    private Long expiresIn;

    /**
     * 创建时间戳。
     */
    private Long createdTime;

    /**
     * 更新时间戳。
     */
    private Long updatedTime;

    /**
     * key 状态。
     */
    private OpenClawKeyStatus status;

    /**
     * 转换为存储实体对象。
     *
     * @return OpenClawKeyEntity
     */
    public OpenClawKeyEntity toEntity() {
        OpenClawKeyEntity entity = new OpenClawKeyEntity();
        entity.setId(this.id);
        entity.setName(this.name);
        entity.setOwnerUserId(this.ownerUserId);
        entity.setOwnerUserName(this.ownerUserName);
        entity.setEncryptedKey(this.encryptedKey);
        entity.setKeyPreview(this.keyPreview);
        // A null or empty set becomes the empty string, so a later fromEntity yields an empty set
        // here rather than null.
        entity.setPermissionCodes(joinPermissionCodes(this.permissionCodes));
        entity.setUsageCount(this.usageCount);
        entity.setLastAccessTime(this.lastAccessTime);
        entity.setExpiresIn(this.expiresIn);
        entity.setCreatedTime(this.createdTime);
        entity.setUpdatedTime(this.updatedTime);
        entity.setStatus(this.status);
        return entity;
    }

    /**
     * 从存储实体构建业务 Bean。
     *
     * @param entity 存储实体
     * @return OpenClawKeyBean
     */
    public static OpenClawKeyBean fromEntity(OpenClawKeyEntity entity) {
        // Null input gives null rather than an empty bean, so callers must null-check the result.
        if (entity == null) {
            return null;
        }
        return OpenClawKeyBean.builder()
                .id(entity.getId())
                .name(entity.getName())
                .ownerUserId(entity.getOwnerUserId())
                .ownerUserName(entity.getOwnerUserName())
                .encryptedKey(entity.getEncryptedKey())
                .keyPreview(entity.getKeyPreview())
                .permissionCodes(splitPermissionCodes(entity.getPermissionCodes()))
                .usageCount(entity.getUsageCount())
                .lastAccessTime(entity.getLastAccessTime())
                .expiresIn(entity.getExpiresIn())
                .createdTime(entity.getCreatedTime())
                .updatedTime(entity.getUpdatedTime())
                .status(entity.getStatus())
                .build();
    }

    /**
     * 将权限集合转换为逗号分隔字符串。
     *
     * @param permissionCodes 权限集合
     * @return 逗号分隔字符串
     */
    public static String joinPermissionCodes(Set<String> permissionCodes) {
        // Null and empty both collapse to the empty string. Joining follows the set's own
        // iteration order, so {read, write} in a LinkedHashSet gives "read,write". Codes must not
        // contain commas, because splitPermissionCodes would read such a code back as two separate
        // codes.
        if (permissionCodes == null || permissionCodes.isEmpty()) {
            return "";
        }
        return String.join(",", permissionCodes);
    }

    /**
     * 将逗号分隔字符串转换为权限集合。
     *
     * @param permissionCodes 逗号分隔字符串
     * @return 权限集合
     */
    public static Set<String> splitPermissionCodes(String permissionCodes) {
        // Null or whitespace-only input returns the shared immutable empty set, so callers must
        // not add to it; any other input returns a new mutable set.
        if (permissionCodes == null || permissionCodes.trim().isEmpty()) {
            return Collections.emptySet();
        }
        // LinkedHashSet keeps the stored order of codes and drops duplicates.
        Set<String> result = new LinkedHashSet<>();
        String[] codes = permissionCodes.split(",");
        for (String code : codes) {
            // Each piece is trimmed and blank pieces are skipped. For example, " a, ,b,a " splits
            // into " a", " ", "b" and "a ", which gives [a, b] because the second "a" is a
            // duplicate.
            if (code == null || code.trim().isEmpty()) {
                continue;
            }
            result.add(code.trim());
        }
        return result;
    }
}
