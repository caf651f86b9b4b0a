package com.solberix.plugin.conversation.service;

import java.io.InputStream;

public interface ConversationVoiceService {

    /**
     * The caller supplies the user name alongside the raw bytes.
     */
    String transferVoiceToText(InputStream stream, String userName);
}
