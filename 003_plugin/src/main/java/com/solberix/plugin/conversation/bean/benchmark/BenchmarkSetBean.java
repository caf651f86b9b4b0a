/*
 * Carries a benchmark set between its stored entity and callers, with its queries converted
 * separately in both directions.
 */
package com.solberix.plugin.conversation.bean.benchmark;

import com.solberix.plugin.conversation.entity.BenchmarkQueryEntity;
import com.solberix.plugin.conversation.entity.BenchmarkSetEntity;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * 评测集：名称、执行模式、创建者、时间、问句数和其中的问句
 */
@Data
public class BenchmarkSetBean {
    private String id;
    private String name;
    /**
     * 执行评测时的问答模式
     */
    private String mode;
    private String creatorId;
    private long createTime;
    private long updateTime;
    private int queryCount;
    private List<BenchmarkQueryBean> queries;

    /**
     * queries 为空时只填评测集本身的字段
     */
    public static BenchmarkSetBean fromEntity(BenchmarkSetEntity entity, List<BenchmarkQueryEntity> queries) {
        BenchmarkSetBean bean = new BenchmarkSetBean();
        bean.setId(entity.getId());
        bean.setName(entity.getName());
        bean.setMode(entity.getMode());
        bean.setCreatorId(entity.getCreatorId());
        bean.setCreateTime(entity.getCreateTime());
        bean.setUpdateTime(entity.getUpdateTime());
        bean.setQueryCount(entity.getQueryCount());
        // Only null leaves queries unset; an empty list gives an empty one.
        if (queries != null) {
            bean.setQueries(queries.stream().map(BenchmarkQueryBean::fromEntity).collect(Collectors.toList()));
        }
        return bean;
    }

    /**
     * Queries are left out of the set entity; toQueryEntities returns them.
     */
    public BenchmarkSetEntity toEntity() {
        BenchmarkSetEntity entity = new BenchmarkSetEntity();
        entity.setId(id);
        entity.setName(name);
        entity.setMode(mode);
        entity.setCreatorId(creatorId);
        entity.setCreateTime(createTime);
        entity.setUpdateTime(updateTime);
        // The stored count follows the query list when there is one. Three queries save 3 even if
        // queryCount says 5, and an empty list saves 0; without a list, queryCount is kept.
        entity.setQueryCount(queries != null ? queries.size() : queryCount);
        return entity;
    }

    /**
     * 为空表示不改动已存的问句
     */
    public List<BenchmarkQueryEntity> toQueryEntities() {
        if (queries == null) {
            return null;
        }
        // Each query bean is turned into an entity by its own toEntity, keeping list order.
        return queries.stream().map(BenchmarkQueryBean::toEntity).collect(Collectors.toList());
    }
}
