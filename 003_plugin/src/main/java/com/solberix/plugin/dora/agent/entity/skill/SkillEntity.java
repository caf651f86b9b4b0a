/*
 * JPA entity for one skill: display fields, its type, category and status names, a JSON custom
 * config, and JSON lists of linked datasource and knowledge space ids.
 */
package com.solberix.plugin.dora.agent.entity.skill;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 技能实体。枚举字段存名称，自定义配置与 id 列表存 JSON 文本。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_skill")
public class SkillEntity extends BaseEntity {

    @Column(name = "name", length = 255)
    private String name;

    @Column(name = "description", length = 65536)
    private String description;

    /**
     * The icon has the same 65536 length as the description.
     */
    @Column(name = "icon", length = 65536)
    private String icon;

    @Column(name = "skill_type", length = 64)
    private String skillType;

    /**
     * category and skillCategory are two independent columns, each holding up to 64 characters.
     */
    @Column(name = "category", length = 64)
    private String category;

    @Column(name = "skill_category", length = 64)
    private String skillCategory;

    @Column(name = "skill_status", length = 64)
    private String skillStatus;

    /**
     * Custom config as JSON text with a length of 65536.
     */
    @Column(name = "skill_custom_config", length = 65536)
    private String skillCustomConfig;

    /**
     * Datasource and knowledge space ids are each kept as a JSON list in their own column.
     */
    @Column(name = "datasource_ids", length = 65536)
    private String datasourceIds;

    @Column(name = "knowledge_space_ids", length = 65536)
    private String knowledgeSpaceIds;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
