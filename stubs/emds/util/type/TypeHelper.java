// Stand-in for the host platform's API: moves declared parameters between a call's arguments and the local variables.
package emds.util.type;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.processengine.LocalVars;
import emds.util.type.Parameter.UsagePattern;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TypeHelper {
    public static final Set<UsagePattern> INPUT_FILTER = EnumSet.of(UsagePattern.INPUT, UsagePattern.IN_OUT);
    public static final Set<UsagePattern> OUTPUT_FILTER = EnumSet.of(UsagePattern.OUTPUT, UsagePattern.IN_OUT);

    private TypeHelper() {
    }

    public static List<Parameter> cloneParameterList(List<Parameter> parameters) {
        List<Parameter> result = new ArrayList<>();
        for (Parameter p : parameters) {
            result.add(new Parameter(p.getName(), p.getType(), p.getUsagePattern(), p.isRequired(), p.getDescription()));
        }
        return result;
    }

    /** Copies the declared parameters that pass the filter from the arguments into the variables. */
    public static void initExternal(List<Parameter> parameters, Set<UsagePattern> filter, LocalVars localVars,
            Map<String, Object> arguments) throws EpiBaseException {
        for (Parameter p : parameters) {
            if (filter.contains(p.getUsagePattern())) {
                localVars.setVariable(p.getName(), arguments.get(p.getName()));
            }
        }
    }

    /** Copies the declared parameters that pass the filter from the variables into the result. */
    public static void returnExternal(List<Parameter> parameters, Set<UsagePattern> filter, LocalVars localVars,
            Map<String, Object> result) {
        for (Parameter p : parameters) {
            if (filter.contains(p.getUsagePattern())) {
                result.put(p.getName(), localVars.getVariable(p.getName()));
            }
        }
    }
}
