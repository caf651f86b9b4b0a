package com.solberix.plugin.dora.controller.request;

import lombok.Data;

/**
 * 分享快照内容项查询入参
 */
@Data
public class ShareSnapshotItemRequest {

    /**
     * 内容项 ID
     */
    private String queryId;

    /**
     * 是否包含思考过程
     */
    private boolean includeThinking;
}
