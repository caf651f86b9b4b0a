/*
 * Keeps every running IM robot in memory keyed by id, builds new robots through the factory
 * registered for the config's IM type, and caches each robot's access token beside it.
 * createAndStartIMRobot and deleteIMRobot keep the robot map and the token cache in step. In
 * cluster mode they also fire a create or delete cluster event that carries this node's id and the
 * robot id. A single-thread scheduler started in the constructor re-reads every robot's token once
 * an hour, so getAccessToken serves the cached value instead of calling the platform. The caller
 * invokes registerListener, unregisterListener and shutdownScheduler.
 */
package com.solberix.plugin.ai.base.im;

import com.solberix.plugin.ai.base.im.factory.IMRobotFactory;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.config.im.IMType;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.IMRobotCondition;
import com.solberix.plugin.conversation.event.im.ConversationIMRobotCacheEvent;
import com.solberix.plugin.conversation.event.im.ConversationIMRobotCacheWrapper;
import com.solberix.plugin.conversation.event.im.ConversationIMRobotCreateListener;
import com.solberix.plugin.conversation.event.im.ConversationIMRobotDeleteListener;
import com.fr.cluster.ClusterBridge;
import com.fr.event.EventDispatcher;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * 企业使用中，企业IM机器人数量是不确定且动态变化的，FineIMRobotManager负责管理所有企业的企业IM机器人，缓存IM机器人状态及信息。
 */
@AutoBind
@Conditional(IMRobotCondition.class)
public class FineIMRobotManager implements IMRobotManager {

    // 缓存管理所有的im机器人
    private final Map<String, IMRobot> IM_ROBOT_MAPPER = new ConcurrentHashMap<>();
    // 获取所有IMRobotFactory实现类，注册到IM_ROBOT_FACTORY_MAPPER
    private final Map<IMType, IMRobotFactory> IM_ROBOT_FACTORY_MAPPER =
            ConversationContext.getBeans(IMRobotFactory.class).stream().collect(Collectors.toMap(IMRobotFactory::getType, factory -> factory));
    // 缓存机器人的accessToken，key为机器人id，value为accessToken
    private final Map<String, String> imAccessTokenCache = new ConcurrentHashMap<>();

    /**
     * Held as fields so unregisterListener passes the same instances that registerListener
     * subscribed.
     */
    private final ConversationIMRobotCreateListener imRobotCreateListener = new ConversationIMRobotCreateListener();
    private final ConversationIMRobotDeleteListener imRobotDeleteListener = new ConversationIMRobotDeleteListener();

    //用于定时刷新所有企业IM机器人的accessToken的
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public FineIMRobotManager() {
        // The first refresh runs one minute after construction, then every 60 minutes. Catching
        // Throwable matters because a ScheduledExecutorService cancels all later runs of a task
        // once it throws.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                FineLoggerFactory.getLogger().info("[FineIMRobotManager] Start to refresh all im robot access tokens");
                refreshAllIMRobotsAccessToken();
            } catch (Throwable e) {
                FineLoggerFactory.getLogger().error("[FineIMRobotManager] Refresh im robot access tokens failed", e);
            }
        }, 1, 60, TimeUnit.MINUTES);
    }

    /**
     * 创建im机器人，并启动，将机器人缓存至IM_ROBOT_MAPPER及imAccessTokenCache。
     *
     * @param configBean im机器人配置
     */
    @Override
    public void createAndStartIMRobot(final IMRobotConfigBean configBean) {
        // 当缓存中已有该机器人，不重复创建
        if (IM_ROBOT_MAPPER.containsKey(configBean.getId())) {
            return;
        }
        // The duplicate check above uses configBean.getId(), but the robot is stored under
        // robot.getId(), so the two must match for the check to see the stored robot.
        final IMRobotFactory factory = IM_ROBOT_FACTORY_MAPPER.get(configBean.getImType());
        final IMRobot robot = factory.createRobot(configBean.getRobotType(), configBean);
        IM_ROBOT_MAPPER.put(robot.getId(), robot);

        // Start runs after the robot is put in the map, so getIMRobot can already return it. If
        // start throws, the robot stays mapped with no cached token, and a later call with the
        // same id returns early.
        robot.start();
        // 缓存机器人的accessToken
        imAccessTokenCache.put(configBean.getId(), robot.getAccessToken());

        FineLoggerFactory.getLogger().info("[FineIMRobotManager] create and start im robot success, id: " + robot.getId());

        //如果是集群模式则触发创建机器人事件
        if (ClusterBridge.isClusterMode()) {
            // Fired only after the local robot is created and its token cached; the wrapper pairs
            // this node's id with the robot id.
            final ConversationIMRobotCacheWrapper imRobotCacheWrapper = new ConversationIMRobotCacheWrapper(
                    ClusterBridge.getView().getCurrentId(), configBean.getId());
            ClusterBridge.getClusterEventTrigger().fire(
                    ConversationIMRobotCacheEvent.CONVERSATION_IM_ROBOT_CREATE_EVENT,
                    imRobotCacheWrapper);
            FineLoggerFactory.getLogger().info("Fire IM Robot Create Event, id is [{}]", configBean.getId());
        }
    }

    @Override
    public IMRobot getIMRobot(String id) {
        // Returns null for an unknown id.
        return IM_ROBOT_MAPPER.get(id);
    }

    @Override
    public List<String> getIMRobotIds() {
        // A copy of the current keys, so callers can change the list without touching the map.
        return new ArrayList<>(IM_ROBOT_MAPPER.keySet());
    }

    @Override
    public void deleteIMRobot(final String id) {
        // Null or empty ids, and ids not in the map, return without firing a cluster event.
        if (StringUtils.isEmpty(id)) {
            return;
        }
        final IMRobot robot = IM_ROBOT_MAPPER.get(id);
        if (robot == null) {
            return;
        }
        //结束机器人监听消息的线程
        robot.shutdown();
        // The robot is shut down before it leaves the map, so it is never still running once
        // getIMRobot stops returning it.
        IM_ROBOT_MAPPER.remove(id);
        // 删除机器人的 AccessToken 缓存
        imAccessTokenCache.remove(id);
        FineLoggerFactory.getLogger().info("[FineIMRobotManager] delete im robot success, id: {}", id);

        //如果是集群模式则触发删除机器人事件
        if (ClusterBridge.isClusterMode()) {
            final ConversationIMRobotCacheWrapper imRobotCacheWrapper = new ConversationIMRobotCacheWrapper(
                    ClusterBridge.getView().getCurrentId(), id);
            ClusterBridge.getClusterEventTrigger().fire(
                    ConversationIMRobotCacheEvent.CONVERSATION_IM_ROBOT_DELETE_EVENT,
                    imRobotCacheWrapper);
            FineLoggerFactory.getLogger().info("Fire IM Robot Delete Event, id is [{}]", id);
        }
    }

    @Override
    public String getAccessToken(String id) {
        // Returns the value cached at creation or by the last hourly refresh, or null if the id
        // has none; no platform call is made here.
        return imAccessTokenCache.get(id);
    }

    /**
     * 订阅IM机器人创建和删除事件，在集群模式下使用事件广播IM机器人在各节点的创建和删除情况
     */
    @Override
    public void registerListener() {
        EventDispatcher.listen(ConversationIMRobotCacheEvent.CONVERSATION_IM_ROBOT_CREATE_EVENT, imRobotCreateListener);
        EventDispatcher.listen(ConversationIMRobotCacheEvent.CONVERSATION_IM_ROBOT_DELETE_EVENT, imRobotDeleteListener);
    }

    /**
     * 取消订阅IM机器人创建和删除事件
     */
    @Override
    public void unregisterListener() {
        EventDispatcher.stopListen(imRobotCreateListener);
        EventDispatcher.stopListen(imRobotDeleteListener);
    }

    @Override
    public void shutdownScheduler() {
        // Stops future refresh runs; a refresh already in progress is allowed to finish.
        scheduler.shutdown();
        FineLoggerFactory.getLogger().info("[FineIMRobotManager] Scheduler shutdown");
    }

    /**
     * 刷新所有IM机器人的访问令牌。
     */
    private void refreshAllIMRobotsAccessToken() {
        // Each robot fetches a fresh token from its platform. If any getAccessToken throws, the
        // rest are skipped for this run; later scheduled runs still take place.
        for (Map.Entry<String, IMRobot> entry : IM_ROBOT_MAPPER.entrySet()) {
            // Iteration over the ConcurrentHashMap is weakly consistent, so robots added or
            // removed during the loop may or may not be visited.
            String robotId = entry.getKey();
            IMRobot robot = entry.getValue();

            if (robot == null) {
                FineLoggerFactory.getLogger().warn("[IMRobotManager] Robot cache not found for botId: " + robotId);
                continue;
            }

            // For DingTalk robots this is a remote OAuth call; the result overwrites the cached
            // value for the same id.
            String newAccessToken = robot.getAccessToken();
            imAccessTokenCache.put(robotId, newAccessToken);
            FineLoggerFactory.getLogger().info("[IMRobotManager] Refreshed access token for botId: " + robotId);

        }
    }
}
