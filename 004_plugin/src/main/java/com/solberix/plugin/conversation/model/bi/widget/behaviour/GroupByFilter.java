package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.bi.widget.Item;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * @Description group之后筛选结果的过滤器 逻辑和DetailFilter是一致的
 * 短语中大部分是 最多 最少 前X条多少的数据（但是在这里指的是对分组之后的细节数据进行过滤）
 * 维度和指标都应该可以作为这个Filter的主语
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class GroupByFilter extends AbstractFilter {
    /**
     * 主语
     * 有可能是维度 也有可能是指标
     */
    Item metric;
    /**
     * 过滤时参照的计算指标
     */
    CalculateMetric calculateMetric;
}
