// Stand-in for the host platform's API: the simple value types.
package emds.util.type;

public final class SimpleTypes {
    public static final BaseType STRING = PropertyTypes.STRING;

    private SimpleTypes() {
    }
}
