/*
 * Non-instantiable holder for two package-private Lombok data classes, the template candidates
 * offered to the user and the parameter definitions kept for an FR skill session.
 */
package com.solberix.plugin.dora.agent.service.skill.fr;

import lombok.Data;

import java.util.List;

/**
 * FR 技能在一次会话中用到的状态对象：候选模板与模板参数定义。
 */
final class FineFRSessionState {

    private FineFRSessionState() {
    }

    /**
     * 供用户选择的候选模板。
     */
    @Data
    static class TemplateCandidate {
        private String name;
        /** 类型标签（报表 / 表单 / 大屏） */
        private String type;
        private String summary;
    }

    /**
     * 模板参数定义：名称、默认值、是否必填与可选值。
     */
    @Data
    static class ParamDefinition {
        private String name;
        /**
         * The default can be any JSON value, so it is kept as Object.
         */
        private Object defaultValue;
        private boolean required;
        private List<String> options;
    }
}
