/*
 * Request body for opening a session. Either field may be null, but the service rejects the call
 * when both are null.
 */
package com.solberix.plugin.conversation.api.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OpenSessionRequestBean {

    @Nullable
    private String query;

    @Nullable
    private String subjectId;
}
