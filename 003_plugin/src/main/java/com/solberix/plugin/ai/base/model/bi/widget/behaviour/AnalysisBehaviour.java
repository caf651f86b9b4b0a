package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.bi.Behaviour;

/**
 * 分析行为
 * 针对原指标进行分析，如 分析 ， 切片
 */
public interface AnalysisBehaviour extends Behaviour {
}
