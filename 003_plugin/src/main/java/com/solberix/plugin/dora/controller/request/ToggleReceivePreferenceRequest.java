/*
 * One on/off preference; a missing field leaves it false.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class ToggleReceivePreferenceRequest {

    /**
     * 是否愿意接收其他用户发送的数据
     */
    private boolean receiveEnabled;
}
