// Stand-in for the host platform's API: a type of variables and parameters.
package emds.util.type;

public class BaseType {
    private final String name;

    public BaseType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** @return true when a value of the given type may be stored where this type is expected */
    public boolean isAssignableFrom(BaseType type) {
        return this == type;
    }

    @Override
    public String toString() {
        return name;
    }
}
