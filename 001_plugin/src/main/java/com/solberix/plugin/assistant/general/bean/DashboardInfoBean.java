/*
 * Carries a dashboard's name and the style numbers chosen for it. Lombok supplies both
 * constructors, equals, hashCode and toString, while the accessors are written out by hand.
 */
package com.solberix.plugin.assistant.general.bean;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 仪表板信息的VO
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DashboardInfoBean {

    /**
     * 仪表板样式编号
     */
    private int[] styleCode;

    /**
     * 仪表板名称
     */
    private String dashboardName;

    /**
     * Returns the stored array reference itself, so changes made through it are seen by this bean.
     */
    public int[] getStyleCode() {
        return styleCode;
    }

    public String getDashboardName() {
        return dashboardName;
    }

    /**
     * Keeps the caller's array reference as given; no copy is made.
     */
    public void setStyleCode(int[] styleCode) {
        this.styleCode = styleCode;
    }

    public void setDashboardName(String dashboardName) {
        this.dashboardName = dashboardName;
    }
    
}
