// Stand-in for the host platform's API: the quality of service of channels and timers.
package emds.epi.decl.common;

public enum QualityOfService {
    VOLATILE, PERSISTENT
}
