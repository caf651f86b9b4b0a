/*
 * Maps a knowledge-space file to the table fine_ai_knowledge_base_file. Lombok generates the
 * accessors, and because callSuper is false, equals and hashCode use only the fields declared
 * here, not the inherited ones.
 */
package com.solberix.plugin.conversation.entity.knowledgebase;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A file row of a knowledge space, with the text extracted from the uploaded attachment.
 */
@Entity
@Table(name = "fine_ai_knowledge_base_file")
@Data
@EqualsAndHashCode(callSuper = false)
public class KnowledgeBaseFileEntity extends BaseEntity {

    @Column(name = "knowledge_base_id", length = 255)
    private String knowledgeBaseId;

    @Column(name = "attachment_id", length = 255)
    private String attachmentId;

    @Column(name = "file_name", length = 255)
    private String fileName;

    @Column(name = "file_type", length = 64)
    private String fileType;

    /**
     * The column is declared with a length of 65536 characters, which bounds the extracted text it
     * holds.
     */
    @Column(name = "extracted_text", length = 65536)
    private String extractedText;

    /**
     * The timestamps are boxed Longs, so they stay null until set.
     */
    @Column(name = "extracted_at")
    private Long extractedAt;

    /**
     * Both counts are boxed Integers, so null stays distinct from a count of zero.
     */
    @Column(name = "text_char_count")
    private Integer textCharCount;

    @Column(name = "estimated_token_count")
    private Integer estimatedTokenCount;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
