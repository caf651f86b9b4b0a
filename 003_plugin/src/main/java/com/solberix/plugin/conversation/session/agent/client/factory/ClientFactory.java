/*
 * Collects the Client beans once, when the factory is built, and indexes them by engine type.
 * getClient then returns the client for a type or fails.
 */
package com.solberix.plugin.conversation.session.agent.client.factory;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.agent.client.type.ClientType;

import java.util.EnumMap;
import java.util.Map;

/**
 * 按引擎类型取大模型调用客户端。客户端是实现了 {@link Client} 的 bean，每种引擎类型一个
 */
@AutoBind
public class ClientFactory {

    /**
     * An EnumMap keyed by ClientType, so the map holds at most one client per type.
     */
    private final Map<ClientType, Client> clients = new EnumMap<>(ClientType.class);

    public ClientFactory() {
        // Read only in the constructor, so a Client bean registered after the factory is built is
        // never seen.
        for (Client client : ConversationContext.getBeans(Client.class)) {
            // putIfAbsent keeps the first bean returned for a type and silently ignores any later
            // bean of the same type.
            clients.putIfAbsent(client.getClientType(), client);
        }
    }

    /**
     * 没有该类型的客户端时抛出异常
     */
    public Client getClient(ClientType type) {
        Client client = clients.get(type);
        // Fails at lookup time rather than at startup. The message lists the types that do have
        // clients.
        if (client == null) {
            throw new RuntimeException("Client not found: " + type + ". Available clients: " + clients.keySet());
        }
        return client;
    }

    /**
     * 一种引擎的调用客户端：发送请求体，返回该引擎的结果（know-how 引擎为回答列表，coze 为回答文本）
     */
    public interface Client {

        ClientType getClientType();

        <T> T sendRequest(String requestBody);
    }
}
