// Stand-in for the host platform's API: which serializer turns a message into bytes and back, with its content type.
package emds.epi.decl.modell;

import java.util.List;

public class MessageSerializationConfig implements Cloneable {
    private String serializerId;
    private String defaultContentType;
    private Reference<?> schemaReference;

    public MessageSerializationConfig(String serializerId, String defaultContentType) {
        this.serializerId = serializerId;
        this.defaultContentType = defaultContentType;
    }

    public String getSerializerId() {
        return serializerId;
    }

    public String getDefaultContentType() {
        return defaultContentType;
    }

    public void setDefaultContentType(String defaultContentType) {
        this.defaultContentType = defaultContentType;
    }

    /** The scenario element (such as a schema) the serializer uses, if any. */
    public Reference<?> getSchemaReference() {
        return schemaReference;
    }

    public void setSchemaReference(Reference<?> schemaReference) {
        this.schemaReference = schemaReference;
    }

    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        if (schemaReference != null) {
            referenceList.add(schemaReference);
        }
    }

    @Override
    public MessageSerializationConfig clone() {
        try {
            return (MessageSerializationConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
