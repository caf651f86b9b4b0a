package com.solberix.plugin.conversation.service;

/**
 * Takes a question string and returns an answer string, keyed by user name.
 */
public interface ChatExternalService {
    String chat(String question, String userName);
}
