/*
 * Maps one semantic info row to fine_dora_file_semantic_info, indexed by source_id so the rows of
 * one file dataset can be found by that column. Each row carries sheet, field and enum value
 * columns next to objectType; nothing in the entity enforces which of them are set. Equality
 * ignores superclass fields.
 */
package com.solberix.plugin.dora.agent.entity.datacenter.file;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Semantic info of a file dataset: business terms for a sheet, a field or an enum value.
 */
@Entity
@Table(name = "fine_dora_file_semantic_info", indexes = {
        @Index(name = "dora_file_sem_src_idx", columnList = "source_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class FileSemanticInfoEntity extends BaseEntity {

    // semanticKey has no index of its own, unlike source_id.
    @Column(name = "semantic_key", length = 255)
    private String semanticKey;

    @Column(name = "source_id", length = 255)
    private String sourceId;

    @Column(name = "sheet_id", length = 255)
    private String sheetId;

    @Column(name = "sheet_name", length = 255)
    private String sheetName;

    @Column(name = "object_type", length = 255)
    private String objectType;

    @Column(name = "field_id", length = 255)
    private String fieldId;

    @Column(name = "field_name", length = 255)
    private String fieldName;

    // enumValue and businessTerms take up to 65536 characters, unlike the 255 of the id and name
    // columns.
    @Column(name = "enum_value", length = 65536)
    private String enumValue;

    @Column(name = "business_terms", length = 65536)
    private String businessTerms;

    @Column(name = "field_source", length = 255)
    private String fieldSource;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
