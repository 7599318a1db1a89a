/*
 * Runs one FtpOutboundChannel against a real server. The static register method puts the security,
 * landscape and message services and the server entry in place, and ListenerExample calls it too.
 * The entry's connection factory is then fetched from the landscape directory and tested, and a
 * channel config with four commands is served once with the local file as MSG. The commands pass
 * data through named variables: PUT sends MSG, LIST fills listing, GET fills back and
 * RENAME_UNIQUE writes newName. Message outputs are printed as UTF-8 text, and at the end the
 * factory's kept connections are released.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.security.SecurityService;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the platform for one outbound call: registers the server entry and the credential, tests
 * the entry, and runs PUT, LIST, GET and RENAME_UNIQUE through the channel.
 * Arguments: protocol host port user password remoteDirectory localFile
 */
public final class OutboundExample {
    private OutboundExample() {
    }

    public static void main(String[] args) throws Exception {
        LandscapeDirectory landscape = new LandscapeDirectory();
        FtpServer entry = new FtpServer("example", 1);
        Credential user = register(args, entry, landscape);
        // Per FtpConnectionFactoryTest, the landscape gives the same factory for the same
        // reference, so this is the factory the channel draws on and releaseAll at the end reaches
        // its connections.
        FTPConnectionFactory factory = landscape.getConnectionFactory(entry.getReference(), FTPConnectionFactory.class);
        // Called without a user, this checks only that the host is reachable; it fails with an
        // EpiBaseException (key exception.host_not_reachable in the tests).
        factory.testEntry();
        System.out.println("entry " + entry.getURI() + " reachable");

        // The remote path is the remote directory plus the local file's name; for example, upload
        // with /tmp/data.bin gives upload/data.bin.
        String remote = args[5] + "/" + Path.of(args[6]).getFileName();
        FtpChannelConfig config = new FtpChannelConfig("example", 2);
        config.setName("exampleChannel");
        // onCreation adds the IN_OUT parameter MSG that PUT reads; the three parameters added next
        // are declared as OUTPUT so the commands can name them as targets.
        config.onCreation(new ProcessScenario("example"));
        config.setServerReference(entry.getReference());
        config.setUserRef(user.getNamedReference());
        config.getParameters().add(new Parameter("listing", PropertyTypes.MESSAGE, UsagePattern.OUTPUT));
        config.getParameters().add(new Parameter("back", PropertyTypes.MESSAGE, UsagePattern.OUTPUT));
        config.getParameters().add(new Parameter("newName", PropertyTypes.STRING, UsagePattern.OUTPUT));
        FtpCommand put = new FtpCommand(FtpCommandType.PUT);
        // PUT takes the message variable MSG as argument 0 and the literal remote path as argument
        // 1, serialized with out.binary as octet-stream.
        put.setArgument(0, FtpArgument.makeMessageReference("MSG"));
        put.setArgument(1, FtpArgument.makeStringLiteral(remote));
        put.setSerializationConfig(new MessageSerializationConfig("out.binary", "application/octet-stream"));
        FtpCommand list = new FtpCommand(FtpCommandType.LIST);
        // LIST gets an empty literal as argument 0 and writes its result into the message variable
        // listing.
        list.setArgument(0, FtpArgument.makeStringLiteral(""));
        list.setArgument(1, FtpArgument.makeMessageReference("listing"));
        FtpCommand get = new FtpCommand(FtpCommandType.GET);
        get.setArgument(0, FtpArgument.makeStringLiteral(remote));
        get.setArgument(1, FtpArgument.makeMessageReference("back"));
        get.setSerializationConfig(new MessageSerializationConfig("in.binary", "application/octet-stream"));
        FtpCommand rename = new FtpCommand(FtpCommandType.RENAME_UNIQUE);
        rename.setArgument(0, FtpArgument.makeStringLiteral(remote));
        // Argument 1 is the file name alone (data.bin for upload/data.bin), and argument 2 is a
        // string reference to the variable newName declared above.
        rename.setArgument(1, FtpArgument.makeStringLiteral(Path.of(remote).getFileName().toString()));
        rename.setArgument(2, FtpArgument.makeStringReference("newName"));
        // The commands are added in this order, so the file is uploaded before LIST, GET and
        // RENAME_UNIQUE look for it.
        config.getCommands().addAll(java.util.List.of(put, list, get, rename));

        FtpOutboundChannel channel = new FtpOutboundChannel();
        // init with the config comes before start.
        channel.init(config);
        channel.start();
        Map<String, Object> arguments = new HashMap<>();
        // The key MSG matches the parameter name; the message carries the file's bytes and an
        // empty header map.
        arguments.put("MSG", new Message(Files.readAllBytes(Path.of(args[6])), Map.of()));
        // The map returned here is the one iterated below, holding the channel's outputs by name.
        Map<String, Object> outputs = channel.serveMethod(arguments, false);
        for (Map.Entry<String, Object> output : outputs.entrySet()) {
            Object value = output.getValue();
            // Message values show as their content decoded as UTF-8, and any other value shows
            // through string concatenation.
            System.out.println(output.getKey() + " = " + (value instanceof Message
                    ? new String(((Message) value).getContent(), StandardCharsets.UTF_8) : value));
        }
        System.out.println("state " + channel.getState().getAdapterState() + " " + channel.getState().getDetailInfo());
        factory.releaseAll();
    }

    /**
     * Registers the services both examples use, the entry at protocol host port of the arguments and
     * the credential of their user and password.
     */
    static Credential register(String[] args, FtpServer entry, LandscapeDirectory landscape) {
        // A new SecurityService is made on each call, and the password is attached to the
        // credential there; configs refer to the credential only by its named reference.
        SecurityService security = new SecurityService();
        ServiceRegistry.register("SecurityService", security);
        ServiceRegistry.register("LandscapeDirectory", landscape);
        ServiceRegistry.register("MessageStore", new MessageStore());
        entry.setProtocol(args[0]);
        entry.setHost(args[1]);
        // A port argument that is not a whole number makes Integer.parseInt throw
        // NumberFormatException.
        entry.setPort(Integer.parseInt(args[2]));
        // The entry is added only after protocol, host and port are set on it.
        landscape.addEntry(entry);
        Credential user = new Credential("exampleUser", CredentialType.TECHNICAL_LOGIN);
        security.addCredential(user, new PasswordAuthentication(args[3], args[4]));
        return user;
    }
}
