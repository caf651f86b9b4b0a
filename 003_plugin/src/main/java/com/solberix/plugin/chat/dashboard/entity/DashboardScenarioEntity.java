/*
 * Maps rows of the fine_ai_dashboard_scenario table. Each row pairs a dashboard id with one
 * scenario string, and the id comes from BaseEntity. The index on dashboard_id lets rows be looked
 * up by dashboard.
 */
package com.solberix.plugin.chat.dashboard.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

import java.util.UUID;

@Entity
@Table(name = "fine_ai_dashboard_scenario",
        indexes = {
                @Index(name = "dashboard_id", columnList = "dashboard_id")
        }
)
public class DashboardScenarioEntity extends BaseEntity {

    @Column(name = "dashboard_id")
    private String dashboardId;

    @Column(name = "scenario")
    private String scenario;

    // The persistence layer uses this no-argument constructor when it builds entities from stored
    // rows. It leaves the id unset.
    public DashboardScenarioEntity() {
    }

    // A fresh random UUID becomes the id, so two entities built with the same dashboard and
    // scenario still get different ids.
    public DashboardScenarioEntity(String dashboardId, String scenario) {
        this.setId(UUID.randomUUID().toString());
        this.dashboardId = dashboardId;
        this.scenario = scenario;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public String getScenario() {
        return scenario;
    }
}
