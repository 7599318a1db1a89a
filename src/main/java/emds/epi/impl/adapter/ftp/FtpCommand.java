/*
 * Holds one configured FTP operation: its command type name, a fixed array of argument slots sized
 * from that type's parameter count, an optional serialization config with its chain of stream
 * steps, and the wildcard flag. The type is looked up again by name in FtpCommandType's registry
 * whenever clone, getCommandType or validate needs it. The argument accessors read a slot by
 * parameter index and resolve it against LocalVars. validate checks only the file pattern of LIST
 * and MGET. Reference collection passes through to the serializer config and StreamStepHelper.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.processengine.LocalVars;
import emds.util.StreamStepHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class FtpCommand {
    
    private String commandName;
    /**
     * Fixed at construction from the type's parameter count, for example 2 for GET or 4 for
     * MOVE_CHANGE_EXT; it sizes the arguments array and bounds every loop over it.
     */
    private final int argcnt;
    /**
     * Slots start out null and are filled by setArgument, using the parameter's index in
     * FtpCommandType; an index at or above argcnt throws ArrayIndexOutOfBoundsException.
     */
    private FtpArgument[] arguments;
    private MessageSerializationConfig serializerConfig;
    /**
     * Starts as an empty list; toString prints the steps only when a serializer config is set.
     */
    private List<StreamStepConfig> streamSteps;
    /**
     * used for MGET/LIST; if true, the file pattern is a simple wildcard pattern:
     * '.' is matched exactly, '*' and '?' act as wildcards
     */
    private boolean simplePattern;
    
    /**
     * type must not be null: FtpCommandType.lookup gives null for an unregistered name, and
     * type.getName() would then throw NullPointerException.
     */
    public FtpCommand(FtpCommandType type) {
        super();
        this.commandName = type.getName();
        this.argcnt = type.getParameterCount();
        this.arguments = new FtpArgument[argcnt];
        this.streamSteps = new LinkedList<>();
    }
    
    @Override
    public FtpCommand clone() {
        // The copy is rebuilt through the registry, so commandName must be a registered type name.
        FtpCommandType type = FtpCommandType.lookup(commandName);
        FtpCommand result = new FtpCommand(type);
        result.simplePattern = simplePattern;
        // Each slot goes through the FtpArgument copy constructor, so the clone does not hold the
        // same argument objects in its own array.
        for (int idx = 0; idx < argcnt; ++idx) {
            FtpArgument arg = arguments[idx];
            result.arguments[idx] = new FtpArgument(arg);
        }
        if (serializerConfig != null)
            result.serializerConfig = serializerConfig.clone();
        // The clone takes the list that StreamChannel.copyStreamStepConfig returns rather than
        // this instance's field.
        result.streamSteps = StreamChannel.copyStreamStepConfig(streamSteps);
        return result;
    }

    /**
     * Adds to the caller's list: first the serializer config's references, but only when a config
     * is set, then those of the stream steps.
     */
    public void getReferenceElements(ProcessScenarioReader scenario,
                                     List<Reference<?>> referenceList) {
        if (serializerConfig != null)
            serializerConfig.getReferenceElements(scenario, referenceList);
        StreamStepHelper.getReferenceElements(scenario, streamSteps,
            referenceList);
    }
    /**
     * Only the stream steps add named references here; the serializer config is not consulted.
     */
    public void getNamedReferences(ProcessScenarioReader scenario,
        List<NamedReference<?>> referenceList) {
        StreamStepHelper.getNamedReferences(scenario, streamSteps, referenceList);
    }
    
    /**
     * Renders the command as text. A GET whose second slot is empty prints "GET <filename>
     * UNKNOWN". With a serializer config set it appends " as <content type>" and then " -> <step>"
     * for each stream step in list order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getName());
        for (int idx = 0; idx < argcnt; ++idx) {
            FtpArgument arg = arguments[idx];
            sb.append(' ');
            if (arg == null)
                sb.append("UNKNOWN");
            else
                arg.writeTo(sb);
        }
        if (serializerConfig != null) {
            sb.append(" as ");
            sb.append(serializerConfig.getDefaultContentType());
            for (StreamStepConfig filter : streamSteps) {
                sb.append(" -> ");
                sb.append(filter.getName());
            }
        }
        return sb.toString();
    }
    
    /**
     * Resolved from the registry on each call, so it returns null if commandName is not a
     * registered name.
     */
    public final FtpCommandType getCommandType() {
        return FtpCommandType.lookup(commandName);
    }
    
    public final String getName() {
        return commandName;
    }
    
    public MessageSerializationConfig getSerializationConfig() {
        return serializerConfig;
    }
    
    public void setSerializationConfig(MessageSerializationConfig config) {
        this.serializerConfig = config;
    }
    
    public List<StreamStepConfig> getStreamSteps() {
        return streamSteps;
    }

    public void setStreamSteps(List<StreamStepConfig> streamSteps) {
        this.streamSteps = streamSteps;
    }

    public FtpArgument getArgument(int argIdx) {
        return arguments[argIdx];
    }

    public void setArgument(int argIdx, FtpArgument arg) {
        this.arguments[argIdx] = arg;
    }

    /**
     * The slot must be filled; an empty slot throws NullPointerException here, whereas getStr
     * returns null.
     */
    public Message getMsg(int argIdx, LocalVars variables) {
        FtpArgument arg = this.arguments[argIdx];
        return arg.getMsg(variables);
    }

    public String getVarname(int argIdx) {
        FtpArgument arg = this.arguments[argIdx];
        return arg.getVarname();
    }

    /**
     * An empty slot, such as LIST's optional pattern, gives null.
     */
    public String getStr(int argIdx, LocalVars variables) {
        FtpArgument arg = this.arguments[argIdx];
        return arg == null ? null : arg.getStr(variables);
    }

    public boolean isSimplePattern() {
        return simplePattern;
    }

    public void setSimplePattern(boolean simplePattern) {
        this.simplePattern = simplePattern;
    }

    /**
     * Only LIST and MGET are checked, and an absent or empty pattern passes. The pattern is
     * resolved with a new, empty LocalVars, so only its configured text is checked and not any
     * value given at run time. A PatternSyntaxException is reported as an ERROR on the channel
     * rather than thrown.
     */
    public void validate(ProcessScenarioReader scenario,
            FtpChannelConfig ftpConfig, ValidationResult result) {
        FtpCommandType cmdType = getCommandType();
        if (cmdType == FtpCommandType.LIST || cmdType == FtpCommandType.MGET) {
            LocalVars localVars = new LocalVars(); 
            String filePattern = getStr(0, localVars);
            if (filePattern == null || filePattern.isEmpty())
                return;
            if (isSimplePattern()) {
                // Regex characters must be escaped before '*' and '?' are rewritten, or the dots
                // they add would be escaped too. For example, "*.txt" becomes ".*\.txt" and "a?"
                // becomes "a.".
                filePattern = filePattern.replaceAll("[.\\\\+^$|()\\[\\]{}]", "\\\\$0");
                filePattern = filePattern.replace("*", ".*");
                filePattern = filePattern.replace("?", ".");
            }
            try {
                // The compiled pattern is discarded; it is compiled here only to find syntax
                // errors.
                Pattern.compile(filePattern);
            } catch (PatternSyntaxException e) {
                result.addResult(ValidationType.ERROR, ftpConfig.getReference(), 
                        commandName, ftpConfig.getName(), "invalid pattern: "+e.getMessage());
            }
        }
    }
}
