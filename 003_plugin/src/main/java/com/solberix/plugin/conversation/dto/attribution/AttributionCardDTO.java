/*
 * Lombok builds accessors and constructors. value is a boxed Double and may be null, while
 * percentage defaults to false.
 */
package com.solberix.plugin.conversation.dto.attribution;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 归因分析结果的一张指标卡：卡片名称、数值，以及数值是否按百分比显示
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AttributionCardDTO {
    private String name;

    private Double value;

    private boolean percentage;
}
