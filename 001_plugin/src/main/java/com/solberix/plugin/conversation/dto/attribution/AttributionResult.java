/*
 * Front-end result of a finished attribution: cards, first-level tabs, type and offered sort
 * orders. All fields are final, so @Data generates getters but no setters.
 */
package com.solberix.plugin.conversation.dto.attribution;

import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * 归因完成后前端返回值
 */
@Data
public class AttributionResult {
    /**
     * 归因卡
     */
    private final List<AttributionCardDTO> attributionCards;
    /**
     * 归因图表第一层表格
     */
    private final List<AttributionTabType> attributionTabs;
    /**
     * 归因类型
     */
    private final AttributionType attributionType;

    /**
     * 归因排序类型
     */
    private final List<AttributionSortType> sortTypes;

    public AttributionResult(List<AttributionCardDTO> attributionCards, List<AttributionTabType> attributionTabs, AttributionType attributionType) {
        this.attributionCards = attributionCards;
        this.attributionTabs = attributionTabs;
        this.attributionType = attributionType;
        // Sort types are not a parameter: every instance offers DESC then ASC, in a fixed-size
        // list.
        this.sortTypes = Arrays.asList(AttributionSortType.DESC, AttributionSortType.ASC);
    }
}
