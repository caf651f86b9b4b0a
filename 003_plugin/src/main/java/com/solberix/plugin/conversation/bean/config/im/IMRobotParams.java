/*
 * Jackson writes each IM platform's parameters with a "type" property that holds the platform
 * name. On reading, it uses that name to choose the matching implementation class.
 */
package com.solberix.plugin.conversation.bean.config.im;

import com.fr.third.fasterxml.jackson.annotation.JsonSubTypes;
import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = WeComRobotParams.class, name = "WE_COM"),
        @JsonSubTypes.Type(value = DingTalkRobotParams.class, name = "DING_TALK"),
        @JsonSubTypes.Type(value = FeiShuRobotParams.class, name = "FEI_SHU"),
        @JsonSubTypes.Type(value = TelegramRobotParams.class, name = "TELEGRAM")
})
public interface IMRobotParams {
}
