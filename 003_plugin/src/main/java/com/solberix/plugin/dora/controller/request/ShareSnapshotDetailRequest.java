package com.solberix.plugin.dora.controller.request;

import lombok.Data;

/**
 * 分享快照详情入参
 */
@Data
public class ShareSnapshotDetailRequest {

    /**
     * 分享 ID
     */
    private String shareId;
}
