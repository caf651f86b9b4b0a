/*
 * Base class for filter behaviours that carries the BI FilterBean, with Lombok-generated
 * accessors, equals and toString.
 */
package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.dashboard.api.bean.widget.filter.FilterBean;

import lombok.Data;

@Data
public abstract class AbstractFilter implements AnalysisBehaviour {
    /**
     * bi的过滤条件bean
     */
    protected FilterBean filterBean;
}
