package com.fr.collections.api;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's cluster-shared map. On a single node it is a concurrent map in
 * this process.
 */
public class FineMap<K, V> extends ConcurrentHashMap<K, V> {
}
