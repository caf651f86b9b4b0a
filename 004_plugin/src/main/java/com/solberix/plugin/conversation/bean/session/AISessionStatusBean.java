/*
 * Mutable status record holding a timestamp, model ID, intent, query and two text fields, all
 * through Lombok accessors.
 */
package com.solberix.plugin.conversation.bean.session;

import lombok.Data;

@Data
public class AISessionStatusBean {
    private long time;
    private String model_id;
    /**
     * Typed as Object, so readers must cast it themselves.
     */
    private Object intent;
    private String query;
    private String intent_type;
    private String details_flag;
}
