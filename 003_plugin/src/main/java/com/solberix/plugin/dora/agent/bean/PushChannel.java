package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.dora.agent.bean.enums.ChannelType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 推送渠道配置
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PushChannel {

    /**
     * 渠道类型
     */
    private ChannelType type;

    /**
     * 绑定的渠道ID
     */
    private String bindingId;

    /**
     * 渠道平台
     */
    private String channelType;

}
