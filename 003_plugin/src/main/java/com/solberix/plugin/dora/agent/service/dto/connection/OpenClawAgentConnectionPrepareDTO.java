package com.solberix.plugin.dora.agent.service.dto.connection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 预创建连接的信息
 * 1. keyID
 * 2. keyPreview（遮罩）
 * 3. apiBase
 * 4. 可复制内容
 *     包含实际的key信息
 * 5. 可复制内容(遮罩)
 *     包含脱敏之后的key信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenClawAgentConnectionPrepareDTO {

    /**
     * 是否为预准备状态
     */
    private boolean prepared;

    /**
     * 标明是否需要删除Key
     */
    private boolean removalRequired;

    /**
     * key的id
     */
    private String keyId;
    /**
     * 遮罩展示
     */
    private String keyPreview;

    /**
     * 接口基础地址
     */
    private String apiBase;

    /**
     * 包含实际key信息的可复制内容
     */
    private String copyContent;

    /**
     * 包含脱敏内容的key信息
     */
    private String maskedCopyContent;


}
