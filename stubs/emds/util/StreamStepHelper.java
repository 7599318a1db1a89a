// Stand-in for the host platform's API: collects the references of stream steps.
package emds.util;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamStepConfig;

import java.util.List;

public class StreamStepHelper {
    private StreamStepHelper() {
    }

    public static void getReferenceElements(ProcessScenarioReader scenario, List<StreamStepConfig> steps,
            List<Reference<?>> referenceList) {
        for (StreamStepConfig step : steps) {
            if (step.getReference() != null) {
                referenceList.add(step.getReference());
            }
        }
    }

    public static void getNamedReferences(ProcessScenarioReader scenario, List<StreamStepConfig> steps,
            List<NamedReference<?>> referenceList) {
        for (StreamStepConfig step : steps) {
            if (step.getCredential() != null) {
                referenceList.add(step.getCredential());
            }
        }
    }
}
