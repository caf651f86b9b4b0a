package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;
import com.solberix.plugin.conversation.model.bi.basic.TimeType;

import lombok.Data;

/**
 * @Description 把时间维度按给定的时间粒度分组
 **/
@Data
@Model("TransferTimeDimension")
public class TransferTimeDimension implements AnalysisBehaviour {
    /**
     * 时间粒度
     */
    private TimeType timeType;
}
