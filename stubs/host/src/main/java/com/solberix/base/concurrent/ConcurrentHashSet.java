package com.solberix.base.concurrent;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's ConcurrentHashSet, a thread-safe set, with only the members
 * the plug-in calls.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {

    private final Set<E> elements = ConcurrentHashMap.newKeySet();

    @Override
    public boolean add(E e) {
        return elements.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return elements.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return elements.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
