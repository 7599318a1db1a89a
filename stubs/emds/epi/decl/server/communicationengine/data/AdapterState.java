// Stand-in for the host platform's API: the state of a channel as the platform's monitor shows it.
package emds.epi.decl.server.communicationengine.data;

import java.util.Map;

public class AdapterState {
    private int adapterState;
    private String lastError;
    private Map<String, Object> detailInfo;

    /** @param adapterState 1 running, 0 stopped */
    public void setAdapterState(int adapterState) {
        this.adapterState = adapterState;
    }

    public int getAdapterState() {
        return adapterState;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public String getLastError() {
        return lastError;
    }

    public void setDetailInfo(Map<String, Object> detailInfo) {
        this.detailInfo = detailInfo;
    }

    public Map<String, Object> getDetailInfo() {
        return detailInfo;
    }
}
