/*
 * JPA entity tracking one file dataset update from submission to finish. It records the target
 * node and source, three attachment ids, the mode and status, row counts, the operator and a
 * message. The message is stored both as a key with arguments and as plain text, and three
 * timestamps mark creation, start and finish.
 */
package com.solberix.plugin.dora.agent.entity.datacenter.file;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文件数据集的一次更新（重新导入）任务。
 */
@Entity
@Table(name = "fine_ai_file_dataset_update_task")
@Data
@EqualsAndHashCode(callSuper = false)
public class FileDatasetUpdateTaskEntity extends BaseEntity {

    /**
     * The node and source ids identify which dataset and which of its sources the update targets.
     */
    @Column(name = "node_id", length = 255)
    private String nodeId;

    @Column(name = "source_id", length = 255)
    private String sourceId;

    /**
     * The attachment ids are for the dataset's current source file, the newly uploaded file, and
     * the resulting file.
     */
    @Column(name = "source_attachment_id", length = 255)
    private String sourceAttachmentId;

    @Column(name = "upload_attachment_id", length = 255)
    private String uploadAttachmentId;

    @Column(name = "result_attachment_id", length = 255)
    private String resultAttachmentId;

    /**
     * Mode and status are free strings of up to 255 characters.
     */
    @Column(name = "mode", length = 255)
    private String mode;

    @Column(name = "status", length = 255)
    private String status;

    @Column(name = "file_name", length = 255)
    private String fileName;

    @Column(name = "dataset_name", length = 255)
    private String datasetName;

    /**
     * Nullable Integer row counts. Comparing importedRows with totalRows, for example 950 of 1000,
     * shows how much was loaded.
     */
    @Column(name = "imported_rows")
    private Integer importedRows;

    @Column(name = "total_rows")
    private Integer totalRows;

    /**
     * Operator id and name are both stored, so the row can be shown without a user lookup.
     */
    @Column(name = "operator_id", length = 255)
    private String operatorId;

    @Column(name = "operator_name", length = 255)
    private String operatorName;

    /**
     * messageKey plus messageArgs (65536-long text) hold the message in key-and-arguments form
     * next to the plain message column.
     */
    @Column(name = "message_key", length = 255)
    private String messageKey;

    @Column(name = "message_args", length = 65536)
    private String messageArgs;

    @Column(name = "message", length = 65536)
    private String message;

    /**
     * createdAt, startedAt and finishedAt are nullable Long values, so an unstarted task has null
     * for the later two.
     */
    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "started_at")
    private Long startedAt;

    @Column(name = "finished_at")
    private Long finishedAt;
}
