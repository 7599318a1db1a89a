/*
 * Runs one FtpListener against a real server outside the platform and prints the events of its
 * first poll. It registers the event and timer services itself; the security, landscape and
 * message services and the server entry come through OutboundExample.register. The listener config
 * is built, deployed, initialised and started, and published events go to a lambda that prints
 * them instead of reaching a process. After one poll period plus five seconds it prints recorded
 * error events and the last error, then stops and undeploys. Arguments 0 to 4 go to register,
 * argument 5 is the initial directory and argument 6 the file pattern.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.impl.modell.OrchestraModelImpl;

/**
 * Plays the platform for one listener: registers the server entry and the credential, deploys and
 * starts the listener, prints the events of its first poll, then stops and undeploys it.
 * Arguments: protocol host port user password remoteDirectory simplePattern
 */
public final class ListenerExample {
    private ListenerExample() {
    }

    public static void main(String[] args) throws Exception {
        // The EventService instance is kept in a variable so its recorded events can be read back
        // after the poll.
        EventService eventEngine = new EventService();
        ServiceRegistry.register("EventEngine", eventEngine);
        ServiceRegistry.register("TimerService", new TimerFactory());
        FtpServer entry = new FtpServer("example", 1);
        entry.setInitialDirectory(args[5]);
        // register reads protocol, host and port from args[0..2] and user and password from
        // args[3..4], and adds the entry to this new LandscapeDirectory.
        Credential user = OutboundExample.register(args, entry, new LandscapeDirectory());

        FtpListenerConfig config = new FtpListenerConfig("example", 2);
        config.setName("exampleListener");
        // onCreation comes before the setters, so the defaults it sets (per ConfigTest, pattern
        // *.* and a 10 second period) are replaced only where a setter below gives a value.
        config.onCreation(new ProcessScenario("example"));
        config.setServerReference(entry.getReference());
        config.setUserRef(user.getNamedReference());
        // args[6] becomes the pattern, and the simple-pattern flag keeps the default that
        // onCreation set.
        config.setPattern(args[6]);
        config.setDeserializer(OrchestraModelImpl.getInstance().newSerializer("in.binary"));
        // The static deploy step runs before the instance is created; onUnDeploy at the end pairs
        // with it.
        FtpListener.onDeploy(config);

        FtpListener listener = new FtpListener();
        listener.init(config);
        // The MSG property is cast to Message, so an event whose MSG holds another type would
        // throw here.
        listener.assignEventPublisher((event, qos) -> {
            VariableContainer properties = event.getEventProperties();
            System.out.println("event " + properties.getVariable(FtpListenerConfig.ORIG_FILENAME) + " -> "
                    + properties.getVariable(FtpListenerConfig.NEW_FILENAME) + ", "
                    + ((Message) properties.getVariable("MSG")).getContent().length + " bytes");
        });
        listener.setRequiredQOS(new ChannelQOSLevel(QualityOfService.VOLATILE, false));
        listener.start();
        System.out.println("listening on " + entry.getURI() + " for " + config.getPattern()
                + ", first poll after " + config.getTiming().getPeriod().toMillis() + " ms");
        // With the 10 second default period this sleeps 15000 ms, giving the first poll five
        // seconds to finish.
        Thread.sleep(config.getTiming().getPeriod().toMillis() + 5000);

        // Failures during the poll reach the event service instead of being thrown here; only the
        // first line of each throwable's text is printed, or nothing when it is empty.
        for (SystemEvent error : eventEngine.getEventClient().getEvents()) {
            System.out.println("error event " + error.getType() + " " + error.getDescription() + ": "
                    + error.getThrowableInfo().lines().findFirst().orElse(""));
        }
        if (listener.getState().getLastError() != null) {
            System.out.println("last error " + listener.getState().getLastError());
        }
        // The listener is stopped before its config is undeployed, the reverse of the start order.
        listener.stop();
        FtpListener.onUnDeploy(config);
    }
}
