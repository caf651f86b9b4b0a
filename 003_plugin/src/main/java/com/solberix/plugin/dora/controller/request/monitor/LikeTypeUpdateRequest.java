/*
 * Request body identifying one query within a session and the like type to set on it; Lombok
 * supplies the accessors.
 */
package com.solberix.plugin.dora.controller.request.monitor;

import com.fr.stable.StringUtils;
import lombok.Data;

@Data
public class LikeTypeUpdateRequest {
    private String sessionId;
    private String queryId;
    private String likeType;

    /**
     * A false result means at least one of the three fields is null or empty.
     */
    public boolean isValidRequest() {
        return StringUtils.isNotEmpty(sessionId)
                && StringUtils.isNotEmpty(queryId)
                && StringUtils.isNotEmpty(likeType);
    }
}
