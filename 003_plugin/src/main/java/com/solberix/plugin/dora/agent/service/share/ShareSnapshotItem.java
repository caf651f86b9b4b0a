/*
 * Lombok data holder pairing a query id with an includeThinking flag.
 */
package com.solberix.plugin.dora.agent.service.share;

import lombok.Data;

@Data
public class ShareSnapshotItem {

    private String queryId;
    private boolean includeThinking;
}
