// Stand-in for the host platform's API: a declared parameter or variable: name, type and usage.
package emds.util.type;

public class Parameter {
    public enum UsagePattern {
        INPUT, OUTPUT, IN_OUT, LOCAL
    }

    private final String name;
    private final BaseType type;
    private final UsagePattern usagePattern;
    private final boolean required;
    private final String description;

    public Parameter(String name, BaseType type, UsagePattern usagePattern) {
        this(name, type, usagePattern, true, null);
    }

    public Parameter(String name, BaseType type, UsagePattern usagePattern, boolean required, String description) {
        this.name = name;
        this.type = type;
        this.usagePattern = usagePattern;
        this.required = required;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public BaseType getType() {
        return type;
    }

    public UsagePattern getUsagePattern() {
        return usagePattern;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name + ":" + type + " " + usagePattern;
    }
}
