package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.plugin.conversation.type.PreloadFrequencyUnit;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.Trigger;

import java.util.Date;

/**
 * 数据中心调度服务接口
 */
public interface DcScheduleService {

    /**
     * commit, cancel, exist, getStartTime and getPreFireTime all take the job name; the last two
     * read the times of that job's triggers.
     */
    void commit(String jobName, Class<? extends FineScheduleJob> clazz, Trigger trigger);

    void cancel(String jobName);

    boolean exist(String jobName);

    Date getStartTime(String jobName);

    Date getPreFireTime(String jobName);

    /**
     * 从指定开始时间起，按给定间隔重新启动主题的预加载定时任务
     */
    void restartSubjectPreloadSchedule(long startTime, int statIntervalValue, PreloadFrequencyUnit preloadFrequencyUnit);

    /**
     * 根据配置重新启动主题的预加载定时任务
     */
    void restartSubjectPreloadScheduleFromConfig();
}
