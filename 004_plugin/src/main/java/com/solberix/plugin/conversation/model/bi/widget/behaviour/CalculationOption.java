package com.solberix.plugin.conversation.model.bi.widget.behaviour;

/**
 * @Description 计算选项
 **/
public enum CalculationOption {
    /**
     * 计算选项
     */
    REPEAT, DEFAULT, NO_REPEAT;
}
