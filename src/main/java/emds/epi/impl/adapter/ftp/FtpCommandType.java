/*
 * Registry of the fixed set of FTP command kinds, each with a name, a localized description and an
 * ordered parameter list. The static initializer creates every instance through add, which stores
 * it in both the array returned by values and the name map used by lookup. The constructor and
 * addParameter are private, so that block is the only place where instances and parameters are
 * defined. Parameter order is positional: FtpCommand sizes its argument array from
 * getParameterCount and reads its slots by these indices.
 */
package emds.epi.impl.adapter.ftp;

import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class FtpCommandType implements Comparable<FtpCommandType> {
    
    /**
     * Must equal the number of add calls in the static block, now 13. One add too many throws
     * ArrayIndexOutOfBoundsException during class initialization, and one too few leaves a null
     * entry at the end of values().
     */
    private static final int COMMAND_COUNT = 13;
    /**
     * Each constant is assigned exactly once, in the static block below, by its add call.
     */
    static final FtpCommandType LIST;
    static final FtpCommandType GET;
    static final FtpCommandType MGET;
    static final FtpCommandType PUT;
    static final FtpCommandType APP;
    static final FtpCommandType REMOVE;
    static final FtpCommandType MKDIR;
    static final FtpCommandType RMDIR;
    static final FtpCommandType RENAME;
    static final FtpCommandType MOVE;
    static final FtpCommandType RENAME_UNIQUE;
    static final FtpCommandType CHANGE_EXT_UNIQUE;
    static final FtpCommandType MOVE_CHANGE_EXT;
    
    /**
     * These static fields must stay above the static block: static initializers run in textual
     * order, so if they came after it, add would find commands and commandMap still null.
     */
    private static FtpCommandType[] commands = new FtpCommandType[COMMAND_COUNT];
    private static Map<String, FtpCommandType> commandMap = new HashMap<>();
    /**
     * Index of the next free slot in commands; each add call advances it by one.
     */
    private static int cmdIdx = 0;
    /**
     * If a name were added twice, the map would keep only the later instance while the array kept
     * both.
     */
    private static FtpCommandType add(String name, String descr) {
        FtpCommandType cmd = new FtpCommandType(name, descr);
        commands[cmdIdx++] = cmd;
        commandMap.put(name, cmd);
        return cmd;
    }
    /**
     * Exact, case-sensitive match on the registered name; an unknown name gives null. APP is
     * registered as "APPEND", so lookup("APP") gives null.
     */
    public static FtpCommandType lookup(String name) {
        return commandMap.get(name);
    }
    /**
     * Returns the registry's own array, not a copy, so writing to it changes what later callers
     * see.
     */
    public static FtpCommandType[] values() {
        return commands;
    }
    
    static {
        // The order of the add calls sets the order of values(): GET first and LIST last, which is
        // not alphabetical.
        GET = add("GET", LocalizedStringRepository.get("description.read_message_from_remote_file"));
        // GET's slots: index 0 is the remote filename and index 1 is the message variable that
        // receives the content.
        GET.addParameter(new Parameter("filename", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name of remote file"));
        GET.addParameter(new Parameter("message", PropertyTypes.MESSAGE, Parameter.UsagePattern.OUTPUT, true, "name of message variable"));

        MGET = add("MGET", LocalizedStringRepository.get("description.read_a_message_list_from_remote_directory"));
        // MGET's pattern is at index 0, where FtpCommand.validate reads it with getStr(0, ...).
        MGET.addParameter(new Parameter("filenamepattern", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "pattern describing all remote files"));
        MGET.addParameter(new Parameter("messagelist", PropertyTypes.MESSAGELIST, Parameter.UsagePattern.OUTPUT, true, "message list variable"));

        PUT = add("PUT", LocalizedStringRepository.get("description.write_message_to_remote_file"));
        // PUT and APPEND list the message first and the filename second, the reverse of GET.
        PUT.addParameter(new Parameter("message", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, LocalizedStringRepository.get("description.message_to_send")));
        PUT.addParameter(new Parameter("filename", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name of remote file"));

        // The constant is named APP, but its command name, used for lookup, toString and ordering,
        // is "APPEND".
        APP = add("APPEND", LocalizedStringRepository.get("description.append_message_to_remote_file"));
        APP.addParameter(new Parameter("message", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, LocalizedStringRepository.get("description.message_to_send")));
        APP.addParameter(new Parameter("filename", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name of remote file"));

        REMOVE = add("REMOVE", LocalizedStringRepository.get("description.delete_remote_file"));
        REMOVE.addParameter(new Parameter("filename", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name of remote file to delete"));

        // MOVE's slots: index 0 is the file and index 1 is the target directory.
        MOVE = add("MOVE", LocalizedStringRepository.get("description.move_remote_file_to_other_directory"));
        MOVE.addParameter(new Parameter("filename", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "path to remote file to move"));
        MOVE.addParameter(new Parameter("dirname", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "path of remote directory"));
        
        MKDIR = add("MKDIR", LocalizedStringRepository.get("description.create_directory_on_ftp_server"));
        MKDIR.addParameter(new Parameter("filename", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name of remote directory to create"));

        RMDIR = add("RMDIR", LocalizedStringRepository.get("description.delete_directory_on_ftp_server"));
        RMDIR.addParameter(new Parameter("filename", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name of remote directory to delete"));
        
        RENAME = add("RENAME", LocalizedStringRepository.get("description.change_name_of_the_remote_file"));
        RENAME.addParameter(new Parameter("source", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name of remote source file"));
        RENAME.addParameter(new Parameter("target", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name of remote target file"));
        
        RENAME_UNIQUE = add("RENAME_UNIQUE", LocalizedStringRepository.get("description.change_name_of_the_remote_file_ensuring_unique_name"));
        RENAME_UNIQUE.addParameter(new Parameter("source", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name of remote source file"));
        RENAME_UNIQUE.addParameter(new Parameter("target", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name pattern of remote target file"));
        // The third parameter is an OUTPUT, which raises RENAME_UNIQUE's slot count to 3.
        RENAME_UNIQUE.addParameter(new Parameter("newname", SimpleTypes.STRING, Parameter.UsagePattern.OUTPUT, true, "new unique filename"));
        
        CHANGE_EXT_UNIQUE = add("CHANGE_EXT_UNIQUE", LocalizedStringRepository.get("dialog.change_file_extension_of_the_remote_file_ensuring_unique_name"));
        CHANGE_EXT_UNIQUE.addParameter(new Parameter("filename", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name of remote file"));
        CHANGE_EXT_UNIQUE.addParameter(new Parameter("extension", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "new file extension"));
        CHANGE_EXT_UNIQUE.addParameter(new Parameter("newname", SimpleTypes.STRING, Parameter.UsagePattern.OUTPUT, true, "new unique filename"));
        
        // MOVE_CHANGE_EXT has the longest list, so FtpCommand gives it four argument slots.
        MOVE_CHANGE_EXT = add("MOVE_CHANGE_EXT", LocalizedStringRepository.get("description.move_remote_file_to_other_directory_and_change_file_extension_ensuring_unique_name"));
        MOVE_CHANGE_EXT.addParameter(new Parameter("filename", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "name of remote file"));
        MOVE_CHANGE_EXT.addParameter(new Parameter("dirname", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "path of remote directory"));
        MOVE_CHANGE_EXT.addParameter(new Parameter("extension", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, true, "new file extension"));
        MOVE_CHANGE_EXT.addParameter(new Parameter("newname", SimpleTypes.STRING, Parameter.UsagePattern.OUTPUT, true, "new unique filename"));
        
        LIST = add("LIST", LocalizedStringRepository.get("description.read_file_names_from_remote_directory"));
        // LIST passes false here, unlike its other parameters, and FtpCommand.getStr and validate
        // handle an empty slot at index 0.
        LIST.addParameter(new Parameter("filenamepattern", SimpleTypes.STRING, Parameter.UsagePattern.INPUT, false, "pattern describing all remote files"));
        LIST.addParameter(new Parameter("message", PropertyTypes.MESSAGE, Parameter.UsagePattern.OUTPUT, true, "name of message variable to contain the name list"));

    }

    private final String name;
    private final String description;
    /**
     * A LinkedList, so getParameter(idx) walks the list; getParameters returns the list itself,
     * not a copy.
     */
    private List<Parameter> pars;

    private FtpCommandType(String name, String description) {
        super();
        this.name = name;
        this.description = description;
        this.pars = new LinkedList<>();
    }
    
    public int getParameterCount() {
        return pars.size();
    }

    private void addParameter(Parameter par) {
        pars.add(par);
    }
        
    public Parameter getParameter(int idx) {
        return pars.get(idx);
    }
    
    public List<Parameter> getParameters() {
        return pars;
    }

    public String getName() {
        return name;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    /**
     * Orders by name, lexicographically and case-sensitively, the same key the lookup map uses; it
     * is independent of registration order.
     */
    @Override
    public int compareTo(FtpCommandType other) {
        return name.compareTo(other.name);
    }

    public String getDescription() {
        return description;
    }
}
