package com.solberix.plugin.dora.agent.service.dataquery.tempsubject;

/**
 * 临时主题到原始资源对象的映射抽象。
 */
public interface DoraTempSubjectModelMapping {

    /**
     * @return 原始资源对象标识
     */
    String getSourceId();

    /**
     * @return 当前映射是否命中给定原始数据引用
     */
    boolean matches(String ref);
}
