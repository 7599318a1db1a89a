// Stand-in for the host platform's API: the quality of service a channel must give.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.common.QualityOfService;

public class ChannelQOSLevel {
    private QualityOfService qos;
    private boolean optimizeForMassdata;

    public ChannelQOSLevel() {
        this(QualityOfService.VOLATILE, false);
    }

    public ChannelQOSLevel(QualityOfService qos, boolean optimizeForMassdata) {
        this.qos = qos;
        this.optimizeForMassdata = optimizeForMassdata;
    }

    /** Merges another requirement into this one: the stronger service, mass data if either asks. */
    public void combine(ChannelQOSLevel other) {
        if (other.qos.compareTo(qos) > 0) {
            qos = other.qos;
        }
        optimizeForMassdata |= other.optimizeForMassdata;
    }

    public QualityOfService getQos() {
        return qos;
    }

    public boolean isOptimizeForMassdata() {
        return optimizeForMassdata;
    }
}
