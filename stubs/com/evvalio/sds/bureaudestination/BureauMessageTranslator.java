// Stand-in for the maker's SDS core bureau destinations (not available): the type of the bureau message translator plug-in (BureauManagerBean only names the type).
package com.evvalio.sds.bureaudestination;

public interface BureauMessageTranslator {
}
