/*
 * JPA entity storing one access key with its owner, display name, usage counters, expiry value and
 * lifecycle status. The key value itself goes in the encrypted_key column, with a separate preview
 * column for display, and the status enum is persisted by name.
 */
package com.solberix.plugin.dora.agent.entity.key;

import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyStatus;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.EnumType;
import com.fr.third.javax.persistence.Enumerated;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * OpenClaw 调用 key 的存储实体。权限编码以逗号分隔字符串存储。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_openclaw_key")
public class OpenClawKeyEntity extends BaseEntity {

    @Column(name = "name", length = 255)
    private String name;

    /**
     * Owner id and name are both stored on the key row.
     */
    @Column(name = "owner_user_id", length = 255)
    private String ownerUserId;

    @Column(name = "owner_user_name", length = 255)
    private String ownerUserName;

    /**
     * Capped at 1024 characters, wider than the 255 allowed for the preview.
     */
    @Column(name = "encrypted_key", length = 1024)
    private String encryptedKey;

    @Column(name = "key_preview", length = 255)
    private String keyPreview;

    @Column(name = "permission_codes", length = 65536)
    private String permissionCodes;

    /**
     * usageCount and lastAccessTime are nullable Long values, so a new key may hold null rather
     * than 0.
     */
    @Column(name = "usage_count")
    private Long usageCount;

    @Column(name = "last_access_time")
    private Long lastAccessTime;

    /**
     * Nullable Long, stored separately from createdTime and updatedTime.
     */
    @Column(name = "expires_in")
    private Long expiresIn;

    @Column(name = "created_time")
    private Long createdTime;

    @Column(name = "updated_time")
    private Long updatedTime;

    /**
     * STRING mapping stores the constant name, so renaming an OpenClawKeyStatus constant would
     * stop existing rows from loading.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 64)
    private OpenClawKeyStatus status;
}
