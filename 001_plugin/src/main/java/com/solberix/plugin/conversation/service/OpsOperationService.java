/*
 * Declares add, remove, refresh-with-list and list calls for two separate String address lists,
 * one for parser addresses and one for AI addresses.
 */
package com.solberix.plugin.conversation.service;

import java.util.List;

public interface OpsOperationService {
    void addFineChatBIParserAddress(String address);

    void removeFineChatBIParserAddress(String address);

    void refreshFineChatBIParserAddress(List<String> currentAddressList);

    List<String> getFineChatBIParserAddressList();

    void addFineAIAddress(String address);

    void removeFineAIAddress(String address);

    void refreshFineAIAddress(List<String> currentAddressList);

    List<String> getFineAIAddressList();
}
