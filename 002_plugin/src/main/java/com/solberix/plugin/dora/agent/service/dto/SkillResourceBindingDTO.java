package com.solberix.plugin.dora.agent.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 技能资源绑定信息。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SkillResourceBindingDTO {

    /**
     * 当前 skill 已选择的数据源 ID 列表。
     */
    private List<String> datasourceIds;
}
