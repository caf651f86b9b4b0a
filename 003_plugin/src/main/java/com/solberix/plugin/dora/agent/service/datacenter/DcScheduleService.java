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
     * @param jobId    任务ID
     * @param jobClass 任务类
     * @param trigger  触发器
     */
    void commit(String jobId, Class<? extends FineScheduleJob> jobClass, Trigger trigger);

    /**
     * 取消调度任务
     *
     * @param jobId 任务ID
     */
    void cancel(String jobId);

    /**
     * 检查任务是否存在
     *
     * @param jobId 任务ID
     * @return 是否存在
     */
    boolean exist(String jobId);

    /**
     * 获取任务开始时间
     *
     * @param jobId 任务ID
     * @return 开始时间
     */
    Date getStartTime(String jobId);

    /**
     * 获取上一次触发时间
     *
     * @param jobId 任务ID
     * @return 上一次触发时间
     */
    Date getPreFireTime(String jobId);
}
