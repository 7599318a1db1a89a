// Stand-in for the host platform's API: the exchange pattern of a service interface.
package emds.epi.decl.modell;

public enum ServiceExchangePattern {
    REQUEST
}
