/*
 * Lombok bean with getters, setters, equals and both constructors; the all-args constructor takes
 * id, name, type and path in that order.
 */
package com.solberix.plugin.conversation.dto;

import com.solberix.provider.api.dc.structure.LocationInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 预加载的数据中心节点：id、名称、类型（Dimension、Metric、Package 等）和所在路径
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PreloadDCNodeDTO {
    private String id;
    private String name;
    private String type;
    private LocationInfo[] path;
}
