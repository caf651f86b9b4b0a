/*
 * Maps a benchmark set between its stored bean and its outgoing form, in both directions. fromBean
 * copies each field and converts queries with BenchmarkQueryDTO.fromBean, and toBean does the
 * reverse with BenchmarkQueryDTO.toBean.
 */
package com.solberix.plugin.conversation.dto.benchmark.v2;

import com.solberix.plugin.conversation.bean.benchmark.BenchmarkSetBean;
import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Unknown properties in incoming JSON are ignored rather than rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BenchmarkSetDTO {
    private String id;
    private String name;
    private String mode;
    private String creatorId;
    private long createTime;
    private long updateTime;
    private int queryCount;
    private List<BenchmarkQueryDTO> queries;

    public static BenchmarkSetDTO fromBean(BenchmarkSetBean bean) {
        BenchmarkSetDTO dto = new BenchmarkSetDTO();
        dto.setId(bean.getId());
        dto.setName(bean.getName());
        dto.setMode(bean.getMode());
        dto.setCreatorId(bean.getCreatorId());
        dto.setCreateTime(bean.getCreateTime());
        dto.setUpdateTime(bean.getUpdateTime());
        // queryCount is copied rather than derived from queries, so it still carries a count when
        // queries is null.
        dto.setQueryCount(bean.getQueryCount());
        // Lists from the set listing carry no queries, so queries stays null there.
        dto.setQueries(bean.getQueries() == null ? null
                : bean.getQueries().stream().map(BenchmarkQueryDTO::fromBean).collect(Collectors.toList()));
        return dto;
    }

    /**
     * Each call builds a new bean from this DTO's fields. A null queries list stays null, and an
     * empty one becomes an empty list.
     */
    public BenchmarkSetBean toBean() {
        BenchmarkSetBean bean = new BenchmarkSetBean();
        bean.setId(id);
        bean.setName(name);
        bean.setMode(mode);
        bean.setCreatorId(creatorId);
        bean.setCreateTime(createTime);
        bean.setUpdateTime(updateTime);
        bean.setQueryCount(queryCount);
        bean.setQueries(queries == null ? null
                : queries.stream().map(BenchmarkQueryDTO::toBean).collect(Collectors.toList()));
        return bean;
    }
}
