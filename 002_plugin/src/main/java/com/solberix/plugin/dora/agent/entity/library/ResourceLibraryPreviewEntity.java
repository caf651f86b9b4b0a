/*
 * Maps a preview row to dora_lib_preview, indexed by file_id so the previews of one file can be
 * looked up together; ResourceLibraryPreviewBean copies its columns unchanged. Equality ignores
 * superclass fields.
 */
package com.solberix.plugin.dora.agent.entity.library;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A rendered preview of one revision of a library file.
 */
@Entity
@Table(name = "dora_lib_preview", indexes = {
        @Index(name = "dora_lib_preview_fid_idx", columnList = "file_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class ResourceLibraryPreviewEntity extends BaseEntity {

    @Column(name = "file_id", length = 255)
    private String fileId;

    // Only file_id is indexed; file_revision is a plain nullable integer column.
    @Column(name = "file_revision")
    private Integer fileRevision;

    @Column(name = "preview_type", length = 255)
    private String previewType;

    @Column(name = "status", length = 255)
    private String status;

    @Column(name = "attachment_id", length = 255)
    private String attachmentId;

    @Column(name = "content_type", length = 255)
    private String contentType;

    // error allows up to 65536 characters, the only long column in this table.
    @Column(name = "error", length = 65536)
    private String error;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
