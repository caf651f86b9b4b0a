package com.solberix.plugin.dora.agent.service.datacenter;

import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.Trigger;

import java.util.Date;

/**
 * 数据中心任务调度服务
 * 管理相关的定时任务
 */
public interface DcScheduleService {

    /**
     * 提交调度任务
     *
     * @param jobName    任务名称
     * @param clazz 任务类
     * @param trigger  触发器
     */
    void commit(String jobName, Class<? extends FineScheduleJob> clazz, Trigger trigger);

    /**
     * 取消调度任务
     *
     * @param jobName 任务名称
     */
    void cancel(String jobName);

    /**
     * 检查任务是否存在
     *
     * @param jobName 任务名称
     * @return 是否存在
     */
    boolean exist(String jobName);

    /**
     * 获取任务开始时间
     *
     * @param jobName 任务名称
     * @return 开始时间
     */
    Date getStartTime(String jobName);

    /**
     * 获取上一次触发时间
     *
     * @param jobName 任务名称
     * @return 上一次触发时间
     */
    Date getPreFireTime(String jobName);
}
