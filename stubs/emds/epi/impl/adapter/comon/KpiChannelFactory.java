// Stand-in for the host platform's API: one key figure counter per channel.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KpiChannelFactory {
    private static final Map<Reference<?>, KpiChannelManager> managers = new ConcurrentHashMap<>();

    private KpiChannelFactory() {
    }

    public static KpiChannelManager getOrInit(Channel channel) {
        return managers.computeIfAbsent(channel.getReference(), r -> new KpiChannelManager());
    }
}
