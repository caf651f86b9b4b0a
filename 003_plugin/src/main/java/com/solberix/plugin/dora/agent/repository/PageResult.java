/*
 * Generic holder. total is a primitive long that defaults to 0, and it can exceed items.size()
 * when more pages exist.
 */
package com.solberix.plugin.dora.agent.repository;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 分页查询结果：当前页的数据与满足条件的总条数。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageResult<T> {

    private List<T> items;

    private long total;
}
