// Stand-in for the maker's SDS common utilities (not available): a first-in first-out queue.
package com.evvalio.sds.common;

public interface Queue {
    /** Puts the object at the tail. */
    void add(Object o);

    boolean isEmpty();

    /** Takes the object at the head; NoSuchElementException when empty. */
    Object remove();
}
