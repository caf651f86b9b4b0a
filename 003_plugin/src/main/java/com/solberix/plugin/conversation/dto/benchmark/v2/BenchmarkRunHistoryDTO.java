/*
 * Turns a BenchmarkRunHistoryBean page into its outgoing form, mapping each run through
 * BenchmarkRunDTO.fromBean and copying the total across.
 */
package com.solberix.plugin.conversation.dto.benchmark.v2;

import com.solberix.plugin.conversation.bean.benchmark.BenchmarkRunHistoryBean;
import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * 评测集运行历史的一页：本页的运行和运行总数
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BenchmarkRunHistoryDTO {
    private List<BenchmarkRunDTO> data;
    private long total;

    /**
     * A null data list stays null, and an empty page maps to an empty list. total is copied as
     * stored, not recounted from data.
     */
    public static BenchmarkRunHistoryDTO fromBean(BenchmarkRunHistoryBean bean) {
        BenchmarkRunHistoryDTO dto = new BenchmarkRunHistoryDTO();
        dto.setData(bean.getData() == null ? null
                : bean.getData().stream().map(BenchmarkRunDTO::fromBean).collect(Collectors.toList()));
        dto.setTotal(bean.getTotal());
        return dto;
    }
}
