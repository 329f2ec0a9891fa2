// Stand-in for the maker's SDS core bureau destinations (not available): the bureau error codes (the return interpreter writes them as literals, so no constant is needed here).
package com.evvalio.sds.bureaudestination;

public interface BureauErrorConstants {
}
