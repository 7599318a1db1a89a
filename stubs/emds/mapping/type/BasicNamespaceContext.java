// Stand-in for the host platform's API: a namespace context with prefixes added one by one.
package emds.mapping.type;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class BasicNamespaceContext implements NamespaceContext {
    private final Map<String, String> namespaces = new LinkedHashMap<>();

    public void addNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    /** @return the namespace URIs by prefix */
    public Map<String, String> getNamespaces() {
        return namespaces;
    }

    @Override
    public String getNamespaceURI(String prefix) {
        // Null, xml and xmlns give the empty URI here; the NamespaceContext contract throws on
        // null and binds xml and xmlns.
        return namespaces.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
    }

    @Override
    public String getPrefix(String uri) {
        for (Map.Entry<String, String> ns : namespaces.entrySet()) {
            if (ns.getValue().equals(uri)) {
                return ns.getKey();
            }
        }
        return null;
    }

    @Override
    public Iterator<String> getPrefixes(String uri) {
        String prefix = getPrefix(uri);
        return (prefix == null ? java.util.List.<String>of() : java.util.List.of(prefix)).iterator();
    }
}
