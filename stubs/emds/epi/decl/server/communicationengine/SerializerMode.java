// Stand-in for the host platform's API: whether a serializer reads incoming or writes outgoing messages.
package emds.epi.decl.server.communicationengine;

public enum SerializerMode {
    INGOING, OUTGOING
}
