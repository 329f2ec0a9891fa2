// Stand-in for the maker's SDS common utilities (not available): a queue kept in a linked list.
package com.evvalio.sds.common;

import java.io.Serializable;
import java.util.LinkedList;

public class LinkedListQueue implements Queue, Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedList<Object> list = new LinkedList<Object>();

    public void add(Object o) {
        list.addLast(o);
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public Object remove() {
        return list.removeFirst();
    }
}
