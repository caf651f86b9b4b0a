/*
 * Plain Lombok bean; total counts every run, not only the size of data, so callers can page.
 */
package com.solberix.plugin.conversation.bean.benchmark;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评测集运行历史的一页：本页的运行和运行总数
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BenchmarkRunHistoryBean {
    private List<BenchmarkRunBean> data;
    private long total;
}
