package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.bi.Behaviour;

/**
 * @Description 分析行为 作用于底表之上
 **/
public interface AnalysisBehaviour extends Behaviour {
}
