package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

class BoundedQueue<E> {

    private final int capacity;
    private final ArrayDeque<E> items = new ArrayDeque<E>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    // adds an item, dropping the oldest one when the queue is full
    synchronized void add(E item) {
        if (items.size() >= capacity) {
            items.pollFirst();
        }
        items.addLast(item);
    }

    // takes every queued item out, oldest first
    synchronized Iterable<E> drain() {
        List<E> drained = new ArrayList<E>(items);
        items.clear();
        return drained;
    }
}
