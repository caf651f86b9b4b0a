/*
 * Settings bean for the knowledge service: on/off switch, display name, description, endpoint URL
 * and a streaming flag.
 */
package com.solberix.plugin.conversation.bean.knowledge;

import lombok.Data;

@Data
public class KnowledgeConfigBean {

    private boolean enable;

    private String name;

    private String description;

    private String url;

    private boolean streamAPI;
}
