/*
 * Maps a benchmark set to fine_ai_benchmark_set: its name, mode, creator, create and update times
 * and a stored query count.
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
 * A benchmark set; its queries are rows of BenchmarkQueryEntity.
 */
@Entity
@Table(name = "fine_ai_benchmark_set", indexes = {
        @Index(name = "fine_ai_benchmark_set_creator_idx", columnList = "creator_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class BenchmarkSetEntity extends BaseEntity {

    @Column(name = "name", length = 255)
    private String name;

    @Column(name = "mode", length = 255)
    private String mode;

    // Indexed by fine_ai_benchmark_set_creator_idx, which serves lookups of one creator's sets.
    @Column(name = "creator_id", length = 255)
    private String creatorId;

    @Column(name = "create_time")
    private Long createTime;

    @Column(name = "update_time")
    private Long updateTime;

    // Stored rather than counted; nothing in this class recomputes it, so code that adds or
    // removes queries must keep it in step.
    @Column(name = "query_count")
    private Integer queryCount;
}
