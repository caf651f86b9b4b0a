/*
 * Settings bean for the voice service: an on/off switch and its endpoint URL.
 */
package com.solberix.plugin.conversation.bean.voice;

import lombok.Data;

@Data
public class VoiceConfigBean {

    private boolean enable;

    private String url;
}
