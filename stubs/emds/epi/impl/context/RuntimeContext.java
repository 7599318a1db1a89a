// Stand-in for the host platform's API: opens runtime transactions.
package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;

public final class RuntimeContext {
    private RuntimeContext() {
    }

    public static RuntimeContextHandle createContext(boolean global, QualityOfService qos) {
        return new RuntimeContextHandle();
    }
}
