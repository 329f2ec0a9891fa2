// Stand-in for the maker's SDS core bureau destinations (not available): keeps how many results of a return have been processed.
package com.evvalio.sds.bureaudestination;

public interface BatchReturnCounter {
    /** The number of results already processed. */
    int getCount();

    /** Stores the number of results processed so far. */
    void storePosition(int position);
}
