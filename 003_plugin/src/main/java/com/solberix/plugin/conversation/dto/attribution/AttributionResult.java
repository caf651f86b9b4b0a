/*
 * Holds an attribution query result whose fields are final, so Lombok's @Data yields getters plus
 * equals, hashCode and toString but no setters. Jackson builds it through the three-argument
 * creator, while code can call the generated four-argument constructor to pass explicit sort
 * types.
 */
package com.solberix.plugin.conversation.dto.attribution;

import com.fr.third.fasterxml.jackson.annotation.JsonCreator;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import com.fr.third.fasterxml.jackson.databind.annotation.JsonDeserialize;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Arrays;
import java.util.List;

/**
 * 归因结果
 *
 */
@Data
@AllArgsConstructor
public class AttributionResult {

    /**
     * 归因查询时使用的卡片
     */
    private final List<AttributionCardDTO> attributionCards;

    /**
     * 查询结果包括的tab
     */
    private final List<AttributionTabType> attributionTabs;

    /**
     * 归因类型
     */
    private final AttributionType attributionType;

    /**
     * 归因包含的排序类型 降序，升序
     */
    @JsonDeserialize
    private final List<AttributionSortType> sortTypes;

    /**
     * This creator takes no sortTypes property and supplies the default list below instead.
     */
    @JsonCreator
    public AttributionResult(@JsonProperty("attributionCards") List<AttributionCardDTO> attributionCards,
                             @JsonProperty("attributionTabs") List<AttributionTabType> attributionTabs,
                             @JsonProperty("attributionType") AttributionType attributionType) {
        // Defaults to descending then ascending. Arrays.asList gives a fixed-size list, so adding
        // or removing sort types later throws UnsupportedOperationException.
        this(attributionCards, attributionTabs, attributionType, Arrays.asList(AttributionSortType.DESC, AttributionSortType.ASC));
    }
}
