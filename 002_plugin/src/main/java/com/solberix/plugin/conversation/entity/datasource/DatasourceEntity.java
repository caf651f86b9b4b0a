/*
 * Maps a datasource to fine_ai_datasource, with type and status as plain strings and its config as
 * JSON text. DatasourceBean.toEntity and fromEntity convert between this row and typed values, so
 * the strings must match enum names exactly.
 */
package com.solberix.plugin.conversation.entity.datasource;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A datasource row; config holds the type's config as JSON.
 */
@Entity
@Table(name = "fine_ai_datasource", indexes = {
        @Index(name = "fine_ai_datasource_type_idx", columnList = "type")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class DatasourceEntity extends BaseEntity {

    @Column(name = "name", length = 255)
    private String name;

    @Column(name = "description", length = 65536)
    private String description;

    // Indexed by fine_ai_datasource_type_idx; holds the enum name, e.g. CSV, which also picks the
    // config class when the row is read.
    @Column(name = "type", length = 255)
    private String type;

    @Column(name = "status", length = 255)
    private String status;

    @Column(name = "config", length = 65536)
    private String config;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
