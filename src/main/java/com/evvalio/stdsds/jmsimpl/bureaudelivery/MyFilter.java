package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This filter suppresses the start-document and end-document events and forwards all other events
 * unchanged to its handlers.
 */
class MyFilter extends XMLFilterImpl {
    /** No-Args Constructor. */
    public MyFilter() {
        super();
    }

    /** Parent XMLReader Constructor. */
    public MyFilter(XMLReader parent) {
        super(parent);
    }

    /** Receive notification of the beginning of a document. */
    @Override
    public void startDocument() {
    }

    /** Receive notification of the end of a document. */
    @Override
    public void endDocument() {
    }
}
