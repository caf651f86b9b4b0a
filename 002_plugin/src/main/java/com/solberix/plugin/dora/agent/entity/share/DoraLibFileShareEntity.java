/*
 * Maps a shared library file to fine_dora_lib_file_share, indexed by file_id so the shares of one
 * file can be found together. Equality ignores superclass fields.
 */
package com.solberix.plugin.dora.agent.entity.share;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A shared resource library file.
 */
@Entity
@Table(name = "fine_dora_lib_file_share", indexes = {
        @Index(name = "dora_lib_file_share_fid_idx", columnList = "file_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class DoraLibFileShareEntity extends BaseEntity {

    @Column(name = "file_id", length = 255)
    private String fileId;

    @Column(name = "owner_id", length = 255)
    private String ownerId;

    @Column(name = "creator_id", length = 255)
    private String creatorId;

    // creatorName is stored next to creatorId, so the row keeps the name it was written with.
    @Column(name = "creator_name", length = 255)
    private String creatorName;

    // fileName takes up to 65536 characters; visibility is a free string of at most 255.
    @Column(name = "file_name", length = 65536)
    private String fileName;

    @Column(name = "extension", length = 255)
    private String extension;

    @Column(name = "content_type", length = 255)
    private String contentType;

    @Column(name = "visibility", length = 255)
    private String visibility;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
