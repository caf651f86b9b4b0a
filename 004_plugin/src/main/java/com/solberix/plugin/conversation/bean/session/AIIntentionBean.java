/*
 * Carries one intention result with its status and model ID, created through the Lombok builder
 * and changeable afterwards through setters.
 */
package com.solberix.plugin.conversation.bean.session;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.model.intent.Intention;

import lombok.Builder;
import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
@Builder
public class AIIntentionBean {

    /**
     * May be null, so callers must check it before use.
     */
    @Nullable
    private Intention intention;

    private IntentionStatus status;

    private String modelId;
}
