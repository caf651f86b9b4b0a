package com.solberix.plugin.dora.agent.entity.fr;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import com.fr.third.javax.persistence.UniqueConstraint;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * FR 用户绑定实体
 * 记录 Dora 用户与 FR 用户的绑定关系
 */
@Getter
@Setter
@ToString
@Entity
@Table(name = "fine_dora_fr_user_binding",
        uniqueConstraints = @UniqueConstraint(
                name = "uk_fr_user_binding_user_conn",
                columnNames = {"dora_user_id", "fr_conn_id"}))
@EqualsAndHashCode(callSuper = true)
public class FRUserBindingEntity extends BaseEntity {
    // 关联的Dora用户 ID
    @Column(name = "dora_user_id", length = 128)
    private String doraUserId;
    // 外部FR的唯一标识
    @Column(name = "fr_conn_id", length = 64)
    private String frConnId;
    // FR用户名
    @Column(name = "fr_username", length = 128)
    private String frUsername;
    // 加密后的FR token
    @Column(name = "encrypted_token", length = 2048)
    private String encryptedToken;
    // token过期时间
    @Column(name = "expires_at")
    private Long expiresAt;
}
