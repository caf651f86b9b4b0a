/*
 * Maps one row of the dora_lib_sess table, linking a library file to a session along with agent,
 * owner, revision numbers, working-copy location and checksum, a dirty flag and three timestamps.
 * Lombok's @Data generates the accessors, and @EqualsAndHashCode(callSuper = false) makes equality
 * and hash code use only the fields declared here, not inherited state.
 */
package com.solberix.plugin.dora.agent.entity.library;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import com.fr.third.javax.persistence.UniqueConstraint;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The unique constraint allows at most one row for each pair of file_id and session_id, so
 * inserting a second row for the same pair fails in the database; separate indexes on file_id,
 * owner_id and session_id serve lookups by any one of them alone.
 */
@Entity
@Table(name = "dora_lib_sess", uniqueConstraints = {
        @UniqueConstraint(name = "dora_lib_sess_uk", columnNames = {"file_id", "session_id"})
}, indexes = {
        @Index(name = "dora_lib_sess_file_idx", columnList = "file_id"),
        @Index(name = "dora_lib_sess_owner_idx", columnList = "owner_id"),
        @Index(name = "dora_lib_sess_sid_idx", columnList = "session_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class ResourceLibrarySessionEntity extends BaseEntity {

    // These constants hold the camel-case property names, not the snake_case column names given in
    // @Column.
    public static final String FIELD_ID = "id";
    public static final String FIELD_FILE_ID = "fileId";
    public static final String FIELD_SESSION_ID = "sessionId";
    public static final String FIELD_OWNER_ID = "ownerId";
    public static final String FIELD_AGENT_ID = "agentId";
    public static final String FIELD_LAST_ACTIVE_AT = "lastActiveAt";
    public static final String FIELD_UPDATED_AT = "updatedAt";

    @Column(name = "file_id", length = 1000, nullable = false)
    private String fileId;
    @Column(name = "session_id", length = 1000, nullable = false)
    private String sessionId;
    @Column(name = "agent_id", length = 1000, nullable = false)
    private String agentId;
    @Column(name = "owner_id", length = 1000, nullable = false)
    private String ownerId;
    // The revision columns use Integer and have no nullable = false, so a stored row may hold null
    // here.
    @Column(name = "base_revision")
    private Integer baseRevision;
    @Column(name = "synced_revision")
    private Integer syncedRevision;
    @Column(name = "working_copy_dir", length = 65536)
    private String workingCopyDir;
    @Column(name = "working_copy_path", length = 65536)
    private String workingCopyPath;
    @Column(name = "working_copy_checksum", length = 1000)
    private String workingCopyChecksum;
    // As a nullable Boolean, dirty can be true, false or null, so reads must handle the null case.
    @Column(name = "dirty")
    private Boolean dirty;
    // All three timestamps are declared not null, so a save with any of them unset fails.
    @Column(name = "created_at", nullable = false)
    private Long createdAt;
    @Column(name = "updated_at", nullable = false)
    private Long updatedAt;
    @Column(name = "last_active_at", nullable = false)
    private Long lastActiveAt;
}
