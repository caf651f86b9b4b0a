package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

@Data
public class ImBotAgentBindRequest {
}
