/*
 * Converts between this transfer object and DashboardScenarioBean by copying the scenario and the
 * entry id list across. Both methods need a non-null argument.
 */
package com.solberix.plugin.chat.dashboard.dto.scenario;

import com.solberix.plugin.chat.dashboard.bean.DashboardScenarioBean;
import lombok.Data;

import java.util.List;

@Data
public class DashboardScenarioDTO {
    private String scenario;

    private List<String> entryIds;

    public static DashboardScenarioBean toBean(DashboardScenarioDTO dto) {
        return new DashboardScenarioBean(dto.getScenario(), dto.getEntryIds());
    }

    public static DashboardScenarioDTO fromBean(DashboardScenarioBean bean) {
        DashboardScenarioDTO dto = new DashboardScenarioDTO();
        dto.setScenario(bean.getScenario());
        // The list reference taken from the bean is stored as it is, without building a new list.
        dto.setEntryIds(bean.getEntryIds());
        return dto;
    }
}
