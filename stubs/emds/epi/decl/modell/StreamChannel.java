// Stand-in for the host platform's API: helpers of the stream channels.
package emds.epi.decl.modell;

import java.util.ArrayList;
import java.util.List;

public class StreamChannel {
    private StreamChannel() {
    }

    /** @return a new list with copies of the steps */
    public static List<StreamStepConfig> copyStreamStepConfig(List<StreamStepConfig> steps) {
        List<StreamStepConfig> result = new ArrayList<>();
        for (StreamStepConfig step : steps) {
            result.add(new StreamStepConfig(step.getName(), step.getReference(), step.getCredential()));
        }
        return result;
    }
}
