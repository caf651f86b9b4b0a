package com.solberix.plugin.chat.dashboard.searching.query;

import com.solberix.plugin.chat.dashboard.api.searching.query.Highlight;
import lombok.RequiredArgsConstructor;

/**
 * The generated constructor follows field order: field, value, widgetName, score. Reordering the
 * three String fields changes the meaning of existing calls without a compile error.
 */
@RequiredArgsConstructor
/**
 * SolbeRix Platform Search Result Highlight Data Structure
 * This class encapsulates keyword highlight information for search results, including field names, matched values and scoring,
 * Provides structured data representation for search result keyword highlighting and relevance display
 */
public class FineHighlight implements Highlight {
    
    /**
     * Field name where the highlight is located
     */
    private final String field;
    
    /**
     * Keyword value matched and highlighted
     */
    private final String value;

    /**
     * Widget name where the highlight is located
     */
    private final String widgetName;
    
    /**
     * Highlight relevance scoring
     */
    private final Double score;

    /**
     * 获取字段名称
     *
     * @return 高亮所在的字段名称
     */
    @Override
    public String getField() {
        return field;
    }

    /**
     * 获取组件名称
     *
     * @return 高亮所在的组件名称
     */
    @Override
    public String getWidgetName() {
        return widgetName;
    }

    /**
     * 获取值内容
     *
     * @return 匹配并高亮的关键词值
     */
    @Override
    public String getValue() {
        return value;
    }

    /**
     * 获取高亮相关性评分
     *
     * @return 高亮关键词的相关性评分
     */
    @Override
    public Double getScore() {
        return score;
    }
}
