/*
 * Lombok data payload wrapping a list of template items, each with name, path and type.
 */
package com.solberix.plugin.dora.agent.service.skill.fr.dto;

import lombok.Data;

import java.util.List;

/**
 * 模板搜索结果。
 */
@Data
public class SearchTemplatesResponse {
    private List<Item> items;

    /**
     * 一个模板：名称、路径（扩展名区分报表 / 表单 / 大屏）与类型。
     */
    @Data
    public static class Item {
        private String name;
        private String path;
        private String type;
    }
}
