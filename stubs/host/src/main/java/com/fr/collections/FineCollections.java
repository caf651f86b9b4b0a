package com.fr.collections;

import com.fr.collections.api.FineList;
import com.fr.collections.api.FineMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Host stand-in: the BI platform's FineCollections, with only the members the plug-in calls.
 */
public class FineCollections {
    private static final FineCollections INSTANCE = new FineCollections();
    private final Client client = new Client();

    public static FineCollections getInstance() {
        return INSTANCE;
    }

    public Client getClient() {
        return client;
    }

    /**
     * Named maps, lists and locks. On a single node they live in this process, one per name.
     */
    public static final class Client {
        private final Map<String, FineMap<?, ?>> maps = new ConcurrentHashMap<>();
        private final Map<String, FineList<?>> lists = new ConcurrentHashMap<>();
        private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        public <K, V> FineMap<K, V> getMap(String name) {
            return (FineMap<K, V>) maps.computeIfAbsent(name, key -> new FineMap<>());
        }

        @SuppressWarnings("unchecked")
        public <T> FineList<T> getList(String name) {
            return (FineList<T>) lists.computeIfAbsent(name, key -> new FineList<>());
        }

        public ReentrantLock getLock(String group, String name) {
            return locks.computeIfAbsent(group + "/" + name, key -> new ReentrantLock());
        }
    }
}
