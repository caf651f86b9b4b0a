/*
 * Builds a lookup from channel type to adapter once, in the constructor, and serves it afterwards;
 * getAdapter throws IllegalArgumentException for a null type or for a type with no registered
 * adapter.
 */
package com.solberix.plugin.dora.im.service.adapter;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * IM渠道适配器注册表，按渠道类型路由适配器实现。
 */
public class FineImChannelAdapterRegistry {
    private final Map<ImChannelType, ImChannelAdapter> adapterMap = new EnumMap<>(ImChannelType.class);

    public FineImChannelAdapterRegistry(List<ImChannelAdapter> adapters) {
        if (adapters == null) {
            // A null list leaves the map empty, so every later lookup throws.
            return;
        }
        for (ImChannelAdapter adapter : adapters) {
            if (adapter == null || adapter.channelType() == null) {
                continue;
            }
            // If two adapters report the same type, the later one in the list replaces the earlier
            // one.
            adapterMap.put(adapter.channelType(), adapter);
        }
    }

    /**
     * 根据渠道类型获取适配器。
     *
     * @param channelType 渠道类型
     * @return 适配器
     */
    public ImChannelAdapter getAdapter(ImChannelType channelType) {
        if (channelType == null) {
            throw new IllegalArgumentException("渠道类型不能为空");
        }
        ImChannelAdapter adapter = adapterMap.get(channelType);
        if (adapter == null) {
            throw new IllegalArgumentException("未找到渠道适配器: " + channelType.name());
        }
        return adapter;
    }
}
