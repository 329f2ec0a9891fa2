// Part of the application server stand-in (WebSphere is not available): reads the beans of
// META-INF/ejb-jar.xml and their bindings in META-INF/ibm-ejb-jar-bnd.xml.
// Bindings: <session name="EJB" simple-binding-name="JNDI name"/> and
// <message-driven name="EJB"><jca-adapter destination-binding-name="QUEUE"/></message-driven>.
// A binding value "${key}" stands for the system property key (set from sds.properties).
package appserver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Descriptors {

    static final String EJB_JAR = "META-INF/ejb-jar.xml";
    static final String BINDINGS = "META-INF/ibm-ejb-jar-bnd.xml";

    /** One bean of the deployment descriptor. */
    static final class Bean {
        String name;
        boolean session;
        String ejbClass;
        String home;
        String remote;
        /** JNDI name of a session bean's home, queue name of a message-driven bean; null if unbound. */
        String binding;
        Map<String, Object> env = new LinkedHashMap<String, Object>();
    }

    private Descriptors() {
    }

    static List<Bean> read(ClassLoader loader) throws Exception {
        Document ejbJar = parse(loader, EJB_JAR);
        Document bnd = parse(loader, BINDINGS);
        Map<String, String> bindings = new HashMap<String, String>();
        NodeList sessionBnd = bnd.getElementsByTagName("session");
        for (int i = 0; i < sessionBnd.getLength(); i++) {
            Element e = (Element) sessionBnd.item(i);
            bindings.put(e.getAttribute("name"), resolve(e.getAttribute("simple-binding-name")));
        }
        NodeList mdbBnd = bnd.getElementsByTagName("message-driven");
        for (int i = 0; i < mdbBnd.getLength(); i++) {
            Element e = (Element) mdbBnd.item(i);
            NodeList adapter = e.getElementsByTagName("jca-adapter");
            if (adapter.getLength() > 0)
                bindings.put(e.getAttribute("name"), resolve(((Element) adapter.item(0)).getAttribute("destination-binding-name")));
        }

        List<Bean> beans = new ArrayList<Bean>();
        for (String kind : new String[] { "session", "message-driven" }) {
            NodeList list = ejbJar.getElementsByTagName(kind);
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                Bean b = new Bean();
                b.session = kind.equals("session");
                b.name = text(e, "ejb-name");
                b.ejbClass = text(e, "ejb-class");
                b.home = text(e, "home");
                b.remote = text(e, "remote");
                b.binding = bindings.get(b.name);
                NodeList entries = e.getElementsByTagName("env-entry");
                for (int j = 0; j < entries.getLength(); j++) {
                    Element entry = (Element) entries.item(j);
                    b.env.put(text(entry, "env-entry-name"), value(text(entry, "env-entry-type"), text(entry, "env-entry-value")));
                }
                b.env = Collections.unmodifiableMap(b.env);
                beans.add(b);
            }
        }
        return beans;
    }

    private static Document parse(ClassLoader loader, String resource) throws Exception {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null)
                throw new IllegalStateException(resource + " is not on the class path");
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(in);
        }
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /**
     * Only java.lang.Integer and java.lang.Boolean are converted here. Other env-entry-types that
     * EJB descriptors allow, such as java.lang.Long or java.lang.Double, stay Strings in this
     * stub.
     */
    private static Object value(String type, String text) {
        if ("java.lang.Integer".equals(type))
            return Integer.valueOf(text);
        if ("java.lang.Boolean".equals(type))
            return Boolean.valueOf(text);
        // An entry without env-entry-value becomes an empty String in this stub, whereas an EJB
        // container leaves such an entry unbound.
        return text == null ? "" : text;
    }

    private static String resolve(String binding) {
        if (binding == null || binding.isEmpty())
            return null;
        if (binding.startsWith("${") && binding.endsWith("}"))
            return System.getProperty(binding.substring(2, binding.length() - 1));
        return binding;
    }
}
