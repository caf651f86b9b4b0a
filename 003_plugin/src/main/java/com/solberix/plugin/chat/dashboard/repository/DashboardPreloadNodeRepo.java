package com.solberix.plugin.chat.dashboard.repository;

import com.solberix.plugin.chat.dashboard.bean.DashboardPreloadNodeBean;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * 大屏预缓存结点 Bean 存取类
 *
 */
public interface DashboardPreloadNodeRepo {

    /**
     * 获取所有预缓存结点
     */
    List<DashboardPreloadNodeBean> getAll();

    /**
     * 根据 ID 获取预缓存结点
     */
    Optional<DashboardPreloadNodeBean> getById(String id);

    /**
     * 不存在时存储
     */
    void saveIfAbsent(List<DashboardPreloadNodeBean> dashboardPreloadNodeBeans);

    /**
     * 删除指定结点的缓存数据
     */
    void remove(String id);

    /**
     * 批量删除指定结点的缓存数据
     */
    void remove(Set<String> delNodeIds);
}
