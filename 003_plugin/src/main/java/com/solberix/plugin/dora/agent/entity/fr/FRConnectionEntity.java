package com.solberix.plugin.dora.agent.entity.fr;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * FR 连接配置实体
 * 记录一个外部 FR 服务的名称与访问地址
 */
@Getter
@Setter
@ToString
@Entity
@Table(name = "fine_dora_fr_connection")
@EqualsAndHashCode(callSuper = true)
public class FRConnectionEntity extends BaseEntity {
    // 连接名称，唯一
    @Column(name = "name", length = 128)
    private String name;
    // FR 服务根地址（http:// 或 https://）
    @Column(name = "base_url", length = 512)
    private String baseUrl;
    // 前端嵌入时的 CSP 提示
    @Column(name = "csp_hint", length = 1024)
    private String cspHint;
}
