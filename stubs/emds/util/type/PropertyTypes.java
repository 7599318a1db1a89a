// Stand-in for the host platform's API: the types of process variables.
package emds.util.type;

public final class PropertyTypes {
    public static final BaseType STRING = new BaseType("String");
    public static final BaseType MESSAGE = new BaseType("Message");
    public static final BaseType MESSAGELIST = new BaseType("MessageList");

    private PropertyTypes() {
    }

    public static BaseType[] values() {
        return new BaseType[] { STRING, MESSAGE, MESSAGELIST };
    }
}
