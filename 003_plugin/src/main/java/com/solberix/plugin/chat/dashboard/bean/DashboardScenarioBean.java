/*
 * Pairs one scenario with many entry ids and expands them into one entity per id.
 */
package com.solberix.plugin.chat.dashboard.bean;

import com.solberix.plugin.chat.dashboard.entity.DashboardScenarioEntity;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.stream.Collectors;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DashboardScenarioBean {
    private String scenario;
    private List<String> entryIds;

    /**
     * Every entity gets the same scenario, so ids [a, b] with scenario s yield entities (a, s) and
     * (b, s), while an empty list yields none.
     */
    public List<DashboardScenarioEntity> toEntities() {
        return entryIds.stream()
                .map(dashboardId -> new DashboardScenarioEntity(dashboardId, scenario))
                .collect(Collectors.toList());
    }
}
