package com.solberix.plugin.ai.base.session;

import com.solberix.plugin.conversation.lic.VT4QA;

/**
 * 用户画像接口，控制给用户提供哪些功能
 */
public interface SessionProfiler {

    /**
     * 给用户提供点什么，不提供点什么的控制，从高层面控制用户可干的事（只和功能有关，和具体数据的用户权限无关）
     *
     * @param functionPoint 函数点
     * @return 是否拥有该函数点
     */
    boolean hasFunctionPoint(VT4QA functionPoint);
}
