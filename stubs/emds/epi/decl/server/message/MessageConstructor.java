// Stand-in for the host platform's API: builds an XML message element by element.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MessageConstructor {
    private final Map<String, String> properties;
    private final Document document;
    private final Element root;
    private emds.mapping.type.BasicNamespaceContext namespaces;

    MessageConstructor(QName rootName, Map<String, String> properties) throws EpiBaseException {
        this.properties = new HashMap<>(properties);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
        root = document.createElementNS(rootName.getNamespaceURI(), qualified(rootName));
        document.appendChild(root);
    }

    private String qualified(QName name) {
        String prefix = name.getPrefix();
        if (prefix.isEmpty() && namespaces != null) {
            prefix = namespaces.getPrefix(name.getNamespaceURI());
        }
        return prefix == null || prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
    }

    /** Declares the context's namespaces on the root element. */
    public void setNamespaceContext(emds.mapping.type.BasicNamespaceContext context) {
        this.namespaces = context;
        for (Map.Entry<String, String> ns : context.getNamespaces().entrySet()) {
            root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + ns.getKey(), ns.getValue());
        }
    }

    public void setAttribute(String name, Object value) {
        root.setAttribute(name, String.valueOf(value));
    }

    public void addSimpleElement(QName name, String text) {
        Element element = document.createElementNS(name.getNamespaceURI(), qualified(name));
        element.setTextContent(text);
        root.appendChild(element);
    }

    public Message getMessage() throws EpiBaseException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            Map<String, String> props = new HashMap<>(properties);
            props.put("Content-Type", "text/xml");
            return new Message(out.toByteArray(), props);
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
    }

    public void close() {
        namespaces = null;
    }
}
