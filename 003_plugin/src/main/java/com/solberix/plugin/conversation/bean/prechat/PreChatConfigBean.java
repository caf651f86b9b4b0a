/*
 * Plain Lombok bean; enable defaults to false, so an empty instance leaves pre-processing off.
 */
package com.solberix.plugin.conversation.bean.prechat;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 问答前置处理配置：是否启用，以及前置处理服务的地址
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreChatConfigBean {
    private boolean enable;

    private String url;
}
