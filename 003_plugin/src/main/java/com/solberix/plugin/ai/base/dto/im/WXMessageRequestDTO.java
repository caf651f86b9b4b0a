package com.solberix.plugin.ai.base.dto.im;

import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A decrypted WeCom robot callback message. The JSON names are those of the WeCom callback:
 * msgid, msgtype (text, stream, ...), chattype (single or group), from.userid, text.content and,
 * for a stream refresh, stream.id.
 */
@Data
@NoArgsConstructor
public class WXMessageRequestDTO {
    @JsonProperty("msgid")
    private String messageId;

    @JsonProperty("msgtype")
    private String messageType;

    @JsonProperty("chattype")
    private String chatType;

    private From from;

    private Text text;

    private Stream stream;

    @Data
    @NoArgsConstructor
    public static class From {
        @JsonProperty("userid")
        private String userId;
    }

    @Data
    @NoArgsConstructor
    public static class Text {
        private String content;
    }

    @Data
    @NoArgsConstructor
    public static class Stream {
        private String id;
    }
}
