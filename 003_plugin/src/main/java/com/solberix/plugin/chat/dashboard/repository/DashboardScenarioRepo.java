package com.solberix.plugin.chat.dashboard.repository;

import com.solberix.plugin.chat.dashboard.bean.DashboardScenarioBean;

import java.util.List;

/**
 * 大屏场景 Bean 存取类
 *
 */
public interface DashboardScenarioRepo {

    /**
     * 替换所有存储应用内仪表盘场景
     */
    void replaceAll(List<DashboardScenarioBean> dashboardScenarioBeans);

    /**
     * 获取所有仪表盘场景
     */
    List<DashboardScenarioBean> getAllDashboardScenarios();

}
