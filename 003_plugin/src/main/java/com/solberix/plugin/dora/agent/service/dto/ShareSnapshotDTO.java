/*
 * Lombok data holder pairing a share identifier with its URL.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

@Data
public class ShareSnapshotDTO {

    private String shareId;
    private String shareUrl;
}
