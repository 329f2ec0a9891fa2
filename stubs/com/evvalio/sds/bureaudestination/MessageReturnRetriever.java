// Stand-in for the maker's SDS core bureau destinations (not available): the return retriever of a bureau return message, which
// carries one package result. It gives the message as a return file of that one result:
//   <BureauReturnMessage> Bureau, TrackingReference, CardPersonalisationDate, Pass | Fail </BureauReturnMessage>
// becomes
//   <BureauReturnFile> FileInformation, Bureau, DeliveryPackageResult (TrackingReference, CardPersonalisationDate, Pass | Fail),
//   DeliveryPackageResultCount 1 </BureauReturnFile>
package com.evvalio.sds.bureaudestination;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.evvalio.sds.bureaudestination.exception.RetrieveException;

public class MessageReturnRetriever implements BatchReturnRetriever {

    private static final String[] RESULT_ELEMENTS = { "TrackingReference", "CardPersonalisationDate", "Pass", "Fail" };

    private final byte[] message;

    public MessageReturnRetriever(byte[] message) {
        this.message = message;
    }

    public InputStream getBatchReturn() throws RetrieveException {
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element msg = reader.read(new ByteArrayInputStream(message)).getRootElement();

            Document file = DocumentHelper.createDocument();
            Element root = file.addElement("BureauReturnFile");
            Element trn = msg.element("TrackingReference");
            root.addElement("FileInformation")
                    .addAttribute("fileInstance", trn != null ? trn.attributeValue("id") : "")
                    .addAttribute("fileCreationDate", Long.toString(System.currentTimeMillis()));
            if (msg.element("Bureau") != null)
                root.add(msg.element("Bureau").createCopy());
            Element result = root.addElement("DeliveryPackageResult");
            for (String name : RESULT_ELEMENTS) {
                if (msg.element(name) != null)
                    result.add(msg.element(name).createCopy());
            }
            root.addElement("DeliveryPackageResultCount").setText("1");
            return new ByteArrayInputStream(file.asXML().getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RetrieveException("Cannot read the bureau return message: " + e.getMessage());
        }
    }
}
