/*
 * Lombok generates getters, setters, both constructors, toString, and equals/hashCode that compare
 * transferName and unit.
 */
package com.solberix.plugin.conversation.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class MetricUnitBean {

    //字段的真实业务名称
    private String transferName;
    private String unit;
}
