// Stand-in for the host platform's API: derives the timing key of a channel.
package emds.epi.decl.server.timer;

import emds.epi.decl.modell.Channel;

import javax.xml.namespace.QName;

public final class TimerHelper {
    private TimerHelper() {
    }

    /** @return the key under which the channel's timing is registered: its qualified name */
    public static QName createFromChannel(Channel channel) {
        return channel.getQualifiedName();
    }
}
