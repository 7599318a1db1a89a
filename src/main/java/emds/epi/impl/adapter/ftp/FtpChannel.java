package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.adapter.comon.InboundStreamChain;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.adapter.comon.OutboundStreamChain;
import emds.epi.impl.processengine.LocalVars;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.FilePattern;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

/**
 * Encapsulation of a FTP channel. Executes the commands of the channel over an FTP connection.
 *
 */
public abstract class FtpChannel {

	protected static Logger execLogger = Logger.getLogger("emds.runtime.ftp");
	
	private FtpConfig config;
	private QName name;
	private LandscapeDirectory landscapeService;
	private MessageSerializerFactory serializerFactory;
	protected Connection connection;
	private String lastSerializerError; 
	
	/**
	 * Must run before any other method: it sets the config, serializer factory and landscape
	 * directory that the rest use. The cast throws ClassCastException for a Channel that is not an
	 * FtpConfig.
	 */
	public void init(Channel init) throws EpiBaseException {
		this.config=(FtpConfig) init;
		serializerFactory = MessageSerializerFactoryImpl.getInstance();
		landscapeService = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
	}

	/**
	 * The factory is looked up again on every call from the server reference in the current
	 * config, so a changed reference takes effect without re-initialising.
	 */
	public FTPConnectionFactory getConnectionFactory() throws EpiBaseException {
		Reference<FtpServer> serverReference = config.getServerReference();
		return (FTPConnectionFactory) landscapeService.getConnectionFactory(serverReference, FTPConnectionFactory.class);
	}
	
	public FtpServer getFtpServer() throws EpiBaseException {
		FTPConnectionFactory connectionFactory = getConnectionFactory();
		return connectionFactory.getEntry();
	}
	

	public FtpConfig getConfig() {
		return config;
	}

	/**
	 * Returns the logical name of the channel object in the process scenario.
	 * Call {@link #setName(QName)} to explicitly define a name.
	 * @return the channelName
	 */
	public final QName getName() {
		return name;
	}

	/**
	 * Allows to set a logical name of the channel object in the process scenario.
	 * @param channelName the channelName to set.
	 */
	public final void setName(QName channelName) {
		this.name = channelName;
	}
	
	/**
	 * initializes the FTP connection for the channel
	 * @throws EpiBaseException
	 */
	protected void initConnection() throws EpiBaseException {
		NamedReference<Credential> userRef = config.getUserRef();
		FTPConnectionFactory connectionFactory = getConnectionFactory();
		connection = connectionFactory.getConnection(userRef);
	}
	
	/**
	 * releases the FTP connection for the channel
	 */
	protected void releaseConnection() throws EpiBaseException {
		FTPConnectionFactory connectionFactory = getConnectionFactory();
		connectionFactory.release(connection);
	}
	
	private OutboundStreamChain getOutboundStreamChain(FtpCommand cmd)
			throws EpiBaseException {
		MessageSerializer serializer = serializerFactory.createMessageSerializer(config.getProcessScenarioID(), cmd.getSerializationConfig());
		return new OutboundStreamChain(serializer, cmd.getStreamSteps(), config);
	}
	
	private InboundStreamChain getInboundStreamChain(FtpCommand cmd)
			throws EpiBaseException {
		MessageDeSerializer deserializer = serializerFactory.createMessageDeSerializer(config.getProcessScenarioID(), cmd.getSerializationConfig());
		return new InboundStreamChain(deserializer, cmd.getStreamSteps(), config);
	}
	
	/**
	 * Reads the content of a single file from the FTP server. Creates a message.
	 * @param inboundStreamChain the stream and the deserialiazer stack. Reuse this object if possible
	 * @param filepath the relative or absolute file name with path information on the server.
	 * @param localVars local variables of the execution process for the profile information
	 * @param contentType the specified content type for this message
	 * @param optimizeForMassData passed on to the stream chain when reading the message
	 * @return a message constructed out of the file content
	 * @throws EpiBaseException for errors during reading, message interpretation or deserialization
	 */
	private Message readMessageFile(
			InboundStreamChain inboundStreamChain, String filepath,
			LocalVars localVars, String contentType, boolean optimizeForMassData)
			throws EpiBaseException {
		// A local variable "origFilename" overrides the name taken from the path. Otherwise
		// "in/data.xml" yields "data.xml", while "/a.txt" keeps the full path because a slash at
		// index 0 is not counted.
		String origName = (String) localVars.getVariable("origFilename");
		if(origName==null){
			int slashIndex = filepath.lastIndexOf('/');
			if(slashIndex>0){
				origName = filepath.substring(slashIndex + 1);
			} else {
				origName = filepath;
			}
		}
		// Only the generic default is refined from the extension, e.g. "report.pdf" gives
		// "application/pdf". A name whose only dot is at index 0 keeps "application/octet-stream".
		if(contentType.equals("application/octet-stream") && origName.lastIndexOf(".")>0){
			contentType = "application/" + origName.substring(origName.lastIndexOf(".")+1);
		}
		// Opened outside the try, so completePendingCommand runs only once a stream was obtained.
		InputStream in = connection.get(filepath);
		Message msg;
		try {
			try {
				Map<String,String> props = new HashMap<String,String>();
				props.put("ORIGINATOR", config.getQualifiedName().toString());
				props.put("FILENAME", origName);
				props.put("FILENAMEFULL", filepath);
				props.put("Content-Type", contentType);
				msg = inboundStreamChain.readMessageFromStream(in, props, optimizeForMassData, null);
			} catch(EpiBaseException ebe){
				// Kept so setLastError can report it when the connection itself has no error.
				this.lastSerializerError = ebe.getMessage();
				throw ebe;
			}
		} finally {
			// A close failure is only logged, so it never hides a read error. The nested finally
			// completes the FTP transfer even when close fails.
			try {
				in.close();
			} catch (IOException e) {
				execLogger.warning(e.getMessage());
			} finally {
				connection.completePendingCommand();
			}
		}
		return msg;
	}
	
	
	/**
	 * Executes a command of the FTP channel
	 * @param command the command object from a list of commands in the configuration
	 * @param localVars local variables in the process execution process
	 * @param optimizeForMassData passed on to the stream chain when reading messages
	 * @throws EpiBaseException in case of any technical or functional problem in performing that command
	 */
	public void execute(FtpCommand command, LocalVars localVars, boolean optimizeForMassData) throws EpiBaseException {
		// Arguments are read by position from the command. A command type not handled below does
		// nothing.
		FtpCommandType commandType = command.getCommandType();
		execLogger.info(commandType.toString());
		
		// PUT and APP take the message at index 0 and the target path at index 1. Parent
		// directories are created first, unless the only slash is at index 0.
		if(commandType==FtpCommandType.PUT || commandType==FtpCommandType.APP){
			Message message = command.getMsg(0, localVars);
			String filepath = command.getStr(1, localVars);
			int slashIndex = filepath.lastIndexOf('/');
			if(slashIndex>0){
				String dirpath = filepath.substring(0, slashIndex);
				connection.ensureDirectoryExists(dirpath);
			}
			OutboundStreamChain outboundStreamChain = getOutboundStreamChain(command);
			OutputStream out;
			if(commandType==FtpCommandType.PUT){
				out = connection.put(filepath);
			} else {
				out = connection.append(filepath);
			}
			// A null message writes nothing, and the raw stream is closed, leaving an empty or
			// unchanged file.
			OutputStream chainedStream = null;
			try {
				if(message!=null){
					chainedStream = outboundStreamChain.writeMessageToStream(out, message, localVars.getProperties(), null);
				}
			} catch(EpiBaseException ebe){
				this.lastSerializerError = ebe.getMessage();
				throw ebe;
			} finally {
				// Exactly one stream is closed: the chain's stream if writing took place,
				// otherwise the raw one. Unlike reading, a close failure here fails the command,
				// but the transfer is still completed.
				try {
					if(chainedStream!=null){
						chainedStream.close();
					} else {
						out.close();
					}
				} catch (IOException e) {
					throw new TechnicalException(e, true);
				} finally {
					connection.completePendingCommand();
				}
			}
		} else if(commandType==FtpCommandType.GET){
			String filePath = command.getStr(0, localVars);
			String varname = command.getVarname(1);
			MessageSerializationConfig deSerializerConfig = command.getSerializationConfig();
			String contentType = deSerializerConfig.getDefaultContentType();
			InboundStreamChain inboundStreamChain = getInboundStreamChain(command);
			Message msg = readMessageFile(inboundStreamChain, filePath, localVars, contentType, optimizeForMassData);
			localVars.setVariable(varname, msg);
		} else if(commandType==FtpCommandType.LIST){
			MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
			FtpServer ftpServer = getFtpServer();
			String dirPath = ftpServer.getInitialDirectory();
			Map<String,String> props = new HashMap<String,String>();
			props.put("ORIGINATOR", config.getQualifiedName().toString());
			if(dirPath!=null && !dirPath.equals(".")){
				props.put("DIRECTORY", dirPath);
			}
			String dirNamespace = "directory.vendor.example";
			String dirPrefix = "dir";
			QName rootName = new QName(dirNamespace, "List", dirPrefix);
			MessageConstructor constructor = (MessageConstructor) messageStore.getMessageBuilder(rootName, props, MessageConstructor.class, false);
			//overwrite the default namespace context
			BasicNamespaceContext namespaces = new BasicNamespaceContext();
			namespaces.addNamespace(dirPrefix, dirNamespace);
			constructor.setNamespaceContext(namespaces);
			constructor.setAttribute("path", dirPath);
			String filePattern = command.getStr(0, localVars);
			Pattern pattern = null;
			// A null or empty pattern accepts every name. Dots and the other regex characters are
			// escaped before "*" becomes ".*", otherwise the inserted dot would be escaped too. For
			// example, "*.csv" becomes ".*\.csv". "?" becomes ".", so "a?.txt" matches "ab.txt"
			// but not "a.txt".
			if(filePattern!=null && !"".equals(filePattern)){
				if(command.isSimplePattern()){
					filePattern = filePattern.replaceAll("[.\\\\+^$|()\\[\\]{}]", "\\\\$0");
					filePattern = filePattern.replace("*", ".*");
					filePattern = filePattern.replace("?", ".");
				}
				pattern = Pattern.compile(filePattern);
				constructor.setAttribute("pattern", filePattern);
			}
			String[] filenames = connection.listNames();
			ArrayList<String> nameList = new ArrayList<String>(filenames.length);
			for(String filename: filenames){
				// The directory self and parent entries never count as files.
				if(".".equals(filename) || "..".equals(filename)){
					continue;
				}
				// matches() requires the whole name to match, not a substring.
				if(pattern==null || pattern.matcher(filename).matches() ){
					nameList.add(filename);
				}
			}
			// Counts only the names that passed the filter, e.g. 2 of 5 listed entries.
			constructor.setAttribute("filecount", nameList.size());
			QName entryName = new QName(dirNamespace, "entry", dirPrefix);
			for(String filename: nameList){
				constructor.addSimpleElement(entryName, filename);
			}
			String varname = command.getVarname(1);
			//creates a new message
			Message msg = constructor.getMessage();
			constructor.close();
			localVars.setVariable(varname, msg);
		} else if(commandType==FtpCommandType.MGET){
			MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
			MessageListFactory listFactory = messageStore.getMessageListFactory();
			String filePattern = command.getStr(0, localVars);
			Pattern pattern = null;
			if(filePattern!=null && !"".equals(filePattern)){
				if(command.isSimplePattern()){
					filePattern = filePattern.replaceAll("[.\\\\+^$|()\\[\\]{}]", "\\\\$0");
					filePattern = filePattern.replace("*", ".*");
					filePattern = filePattern.replace("?", ".");
				} 
				pattern = Pattern.compile(filePattern);
			}
			String varname = command.getVarname(1);
			MessageSerializationConfig deSerializerConfig = command.getSerializationConfig();
			String contentType = deSerializerConfig.getDefaultContentType();
			InboundStreamChain inboundStreamChain = getInboundStreamChain(command);
			MessageList msgList = listFactory.createAnonymousMessageList();
			String[] filenames = connection.listNames();
			// Listed names are passed as paths relative to the current directory. An error on any
			// file aborts the whole MGET, and the variable is not set.
			for(String filename: filenames){
				if(".".equals(filename) || "..".equals(filename)){
					continue;
				}
				if(pattern==null || pattern.matcher(filename).matches() ){
					Message msg = readMessageFile(inboundStreamChain, filename, localVars, contentType, optimizeForMassData);
					MessageProperties msgProps = msg.getProperties();
					Map<String,String> listProperties = new HashMap<String,String>();
					listProperties.put("FILENAME", msgProps.get("FILENAME"));
					msgList.add(msg,listProperties);
				}
			}
			localVars.setVariable(varname, msgList);
		} else if(commandType==FtpCommandType.RENAME){
			String fromPath = command.getStr(0, localVars);
			String toPath = command.getStr(1, localVars);
			//move/rename operation
			connection.rename(fromPath, toPath);
		} else if(commandType==FtpCommandType.RENAME_UNIQUE){
			//rename + generation of a unique file name within the given directory
			String fromPath = command.getStr(0, localVars);
			String pattern = command.getStr(1, localVars);
			String outFilenameVar = command.getVarname(2);
			//the corresponding input path
			int slashIdx = fromPath.lastIndexOf('/');
			String dirpath = ".";
			if(slashIdx>0){
				dirpath = fromPath.substring(0,slashIdx);
			}
			// Uniqueness is checked against this one listing of the source directory.
			String[] filenames = connection.listNames(dirpath);
			FilePattern toFileName = new FilePattern(pattern);
			String toName = toFileName.uniqueName(filenames);
			String toPath = null;
			if(slashIdx>0){
				toPath = dirpath + '/' + toName;
			} else {
				toPath = toName;
			}
			connection.rename(fromPath, toPath);
			//store the new file name in local variables to be used in alternatives and later 
			localVars.setVariable(outFilenameVar, toPath);
		} else if(commandType==FtpCommandType.CHANGE_EXT_UNIQUE){
			//rename + generation of a unique file name + change of the file extension, within the same directory
			String inputFilepath = command.getStr(0, localVars);
			String extension = command.getStr(1, localVars);
			String outFilenameVar = command.getVarname(2);
			//the corresponding input path
			int slashIdx = inputFilepath.lastIndexOf('/');
			String dirpath = ".";
			String fileName = null;
			if(slashIdx>0){
				dirpath = inputFilepath.substring(0,slashIdx);
				fileName = inputFilepath.substring(slashIdx+1);
			} else {
				fileName = inputFilepath;
			}
			// The file stays in its own directory; only the name is replaced by a unique one
			// derived from the name and extension.
			String[] filenames = connection.listNames(dirpath);
			FilePattern toFileName = new FilePattern(fileName, extension);
			String toName = toFileName.uniqueName(filenames);
			String toPath = null;
			if(slashIdx>0){
				toPath = dirpath + '/' + toName;
			} else {
				toPath = toName;
			}
			connection.rename(inputFilepath, toPath);
			//store the new file name in local variables to be used in alternatives and later 
			localVars.setVariable(outFilenameVar, toPath);
		} else if(commandType==FtpCommandType.MOVE){
			// The file keeps its name: "in/a.txt" moved to "done" becomes "done/a.txt". No
			// uniqueness check is made.
			String oldPath = command.getStr(0, localVars);
			String dirpath = command.getStr(1, localVars);
			int slashIdx = oldPath.lastIndexOf('/');
			String fileName = null;
			if(slashIdx>0){
				fileName = oldPath.substring(slashIdx+1);
			} else {
				fileName = oldPath;
			}
			String newPath = dirpath + '/' + fileName;
			connection.rename(oldPath, newPath);
		} else if(commandType==FtpCommandType.MOVE_CHANGE_EXT){
			String oldPath = command.getStr(0, localVars);
			String dirpath = command.getStr(1, localVars);
			String extension = command.getStr(2, localVars);
			String outFilenameVar = command.getVarname(3);
			int slashIdx = oldPath.lastIndexOf('/');
			String oldFilename = null;
			if(slashIdx>0){
				oldFilename = oldPath.substring(slashIdx+1);
			} else {
				oldFilename = oldPath;
			}
			FilePattern toFileName = new FilePattern(oldFilename, extension);
			String toName = null;
			//new extension is not empty
			if(extension.length() > 0){
				String[] filenames = connection.listNames(dirpath);
				toName = toFileName.uniqueName(filenames);
			} else {
				toName = toFileName.toString();
			}
			String newPath = dirpath + '/' + toName;
			connection.rename(oldPath, newPath);
			//store the new file name in local variables to be used in alternatives and later 
			localVars.setVariable(outFilenameVar, newPath);
		} else if(commandType==FtpCommandType.REMOVE){
			String path = command.getStr(0, localVars);
			connection.remove(path);
		} else if(commandType==FtpCommandType.MKDIR){
			String path = command.getStr(0, localVars);
			connection.mkdir(path);
		} else if(commandType==FtpCommandType.RMDIR){
			String path = command.getStr(0, localVars);
			connection.rmdir(path);
		}
	}

	/**
	 * Sets a named property for the adapter state - 'lastError'
	 * @param adapterState the current adapter state for the last operation
	 */
	protected void setLastError(AdapterState adapterState) {
		// A connection error takes precedence over a serializer error. If both are null, the
		// adapter state keeps its previous last error.
		String errMsg = connection!=null ? connection.getLastError() : null;
		if(errMsg==null){
			errMsg = this.lastSerializerError;
		}
		if(errMsg!=null){
			adapterState.setLastError(errMsg);
		}
	}


	/**
	 * Clears both error sources read by setLastError.
	 */
	public void resetAdapterState() {
		this.lastSerializerError = null;
		if(connection!=null){
			connection.resetError();
		}
	}
	
}
