/*
 * A LinkedList that keeps at most maxSize elements by evicting from the head after each add.
 */
package com.solberix.plugin.conversation.util;

import java.util.LinkedList;

public class FixedSizeLinkedList<T> extends LinkedList<T> {
    private final int maxSize;

    public FixedSizeLinkedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public void add(int index, T element) {
        super.add(index, element);
        // Inserting at index 0 of a full list evicts the element just inserted, because
        // removeFirst drops whatever sits at the head.
        while (size() > maxSize) {
            removeFirst();
        }
    }

    @Override
    public boolean add(T element) {
        super.add(element);
        while (size() > maxSize) {
            removeFirst();
        }
        return true;
    }
}
