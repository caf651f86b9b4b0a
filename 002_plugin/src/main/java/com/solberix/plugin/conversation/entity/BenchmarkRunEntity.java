/*
 * Maps one run of a benchmark set to fine_ai_benchmark_run, with its status, its start and end
 * times and its total, pass and fail counts; the set's name is stored next to its id. Lombok @Data
 * makes the accessors, and equals and hashCode compare only the fields declared here, not those of
 * BaseEntity.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One run of a benchmark set and its counts.
 */
@Entity
@Table(name = "fine_ai_benchmark_run", indexes = {
        @Index(name = "fine_ai_benchmark_run_set_idx", columnList = "benchmark_set_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class BenchmarkRunEntity extends BaseEntity {

    @Column(name = "benchmark_set_id", length = 255)
    private String benchmarkSetId;

    @Column(name = "benchmark_set_name", length = 255)
    private String benchmarkSetName;

    @Column(name = "status", length = 255)
    private String status;

    @Column(name = "start_time")
    private Long startTime;

    @Column(name = "end_time")
    private Long endTime;

    // Boxed like the times, so any count may be null in a row and must be checked before unboxing.
    @Column(name = "total_count")
    private Integer totalCount;

    @Column(name = "pass_count")
    private Integer passCount;

    @Column(name = "fail_count")
    private Integer failCount;
}
