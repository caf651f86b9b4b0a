/*
 * Lists message kinds: text, stream, media types, mixed content and events.
 */
package com.solberix.plugin.ai.base.dto.im;

public enum WXMessageType {
    TEXT, STREAM, IMAGE, VOICE, FILE, MIXED, EVENT
}
