// Stand-in for the host platform's API: the designer's model, which creates new serializer configurations.
package emds.epi.impl.modell;

import emds.epi.decl.modell.MessageSerializationConfig;

public final class OrchestraModelImpl {
    private static final OrchestraModelImpl instance = new OrchestraModelImpl();

    public static OrchestraModelImpl getInstance() {
        return instance;
    }

    /** @param id the serializer's id, such as "in.binary" */
    public MessageSerializationConfig newSerializer(String id) {
        return new MessageSerializationConfig(id, "application/octet-stream");
    }
}
