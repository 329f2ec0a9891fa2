// Stand-in for the maker's SDS core bureau destinations (not available): a request to take a bureau's return into the SDS (run by the workflow engine).
package com.evvalio.sds.bureaudestination;

public interface BureauReturnRequest {
}
