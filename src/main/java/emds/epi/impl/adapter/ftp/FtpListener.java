/*
 * Polls an FTP server on a timer and turns each file whose name matches the configured pattern
 * into a published event that carries the file's content as a message. init builds the filename
 * regex and a polling job, start registers that job with the timer service and stop unregisters it
 * by the job's identifier, with isRunning making repeated calls no-ops. On each tick doWork opens
 * the connection, lists the names, renames each match to a work name, downloads it, applies the
 * configured success action and publishes the event, all inside a runtime context that is then
 * committed or rolled back. Failures become error system events and set lastError, which getState
 * reports.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerHelper;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.timer.SynchronizedTimerJob;
import emds.epi.impl.timer.TimerJobIDGenerator;
import emds.util.EventHelper;
import emds.util.FilePattern;

import java.io.Serializable;
import java.util.Date;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Inbound ftp channel. */
public class FtpListener extends FtpChannel implements InboundChannel {

	private TimerService timerService;
	private TimerJob timerJob;
	private PeriodicallyTimerBase timer;
	/**
	 * Set by start and cleared by stop; reConfigure and getState also read it.
	 */
	private boolean isRunning;
	private EventPublisher publisher;
	/**
	 * Compiled in init; a name is accepted only if the whole name matches, because doWork calls
	 * matches() rather than find().
	 */
	private Pattern fileFilter;
	private Date startedAt;
	/**
	 * Message of the latest failure in doWork. Only resetAdapterState clears it, and while it is
	 * set getState reports it instead of the inherited error.
	 */
	private String lastError = null;
	/**
	 * Cap on events published per poll. doWork also sets its counter to this value to end a poll
	 * early after a network error.
	 */
	private int maxEventCount;
	private KpiChannelManager kpiManager = null;
	/**
	 * Listing taken by the current poll. renameToWorkFile and executeFileAction compare new names
	 * against it, and executeFileAction writes a file's final name back at currentFileIndex.
	 */
	private String[] currentFileNames;
	private int currentFileIndex;

	public FtpListenerConfig getConfig() {
		return (FtpListenerConfig) super.getConfig();
	}

	/**
	 * Timer callback whose execute runs one poll through doWork. start wraps it in a
	 * SynchronizedTimerJob, and stop unregisters it by getIdentifier.
	 */
	private class FtpPollingJob implements TimerJob {
		private static final long serialVersionUID = 1L;
		/**
		 * Generated once per instance, so every init, including the one inside reConfigure, gives
		 * the new job a new identifier.
		 */
		String ID = TimerJobIDGenerator.generateID("FTP_POLLING_");

		FtpPollingJob() {
		}

		public void execute() throws EpiBaseException {
			doWork();

		}

		public String getIdentifier() {
			return ID; // only one instance per channel
		}

		public String getDescription() {
			return "Ftp listener job";
		}

		public boolean reExecuteOnError() {
			return false;
		}

		public boolean isBoundToOriginalNode() {
			return false;
		}

		public String inferTargetNode() {
			return null;
		}

		public boolean isGloballyUniqueTimer() {
			return true;
		}
	}

	public void init(Channel init) throws EpiBaseException {
		super.init(init);
		kpiManager = KpiChannelFactory.getOrInit(init);
		// Timer service looked up with VOLATILE quality of service; start and stop both use this
		// instance.
		timerService = ((TimerFactory) ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class)).lookupService(QualityOfService.VOLATILE);
		FtpListenerConfig config = getConfig();
		try {
			String p = config.getPattern();
			if (config.isSimplePattern()) {
				// convert the wildcard pattern into a regular expression
				p = p.replaceAll("[.\\\\+^$|()\\[\\]{}]", "\\\\$0");
				p = p.replace("*", ".*");
				p = p.replace("?", ".");
			}
			fileFilter = Pattern.compile(p);
		} catch (PatternSyntaxException pse) {
			// Also rejects an invalid regular expression when simplePattern is false; in that case
			// init ends before it creates the job or reads the timing.
			throw new ConfigurationException(pse);
		}
		timerJob = new FtpPollingJob();
		// Uses the configured timing, or a periodic timer built from the polling duration when
		// none is set.
		timer = config.getTiming();
		maxEventCount = config.getMaxEventCount();
	}

	public void assignEventPublisher(EventPublisher publisher) {
		this.publisher = publisher;

	}

	/**
	 * Every call to setRequiredQOS merges into this same object instead of replacing it. doWork
	 * reads the resulting qos and the mass-data flag from it.
	 */
	private ChannelQOSLevel qosLevel = new ChannelQOSLevel();

	public void setRequiredQOS(ChannelQOSLevel qosLevel) {
		this.qosLevel.combine(qosLevel);
	}

	/**
	 * Reports 1 while running and 0 otherwise. The start time and error are filled in only while
	 * running; otherwise the inherited setLastError supplies the error.
	 */
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();

		adapterState.setAdapterState(isRunning ? 1 : 0);
		if (isRunning) {
			details.addAdapterDetail("Info", "Starttime", startedAt);
			if (lastError != null) {
				adapterState.setLastError(lastError);
			} else {
				setLastError(adapterState);
			}
		}
		adapterState.setDetailInfo(details.getData());
		return adapterState;
	}

	public void resetAdapterState() {
		super.resetAdapterState();
		lastError = null;
		kpiManager.onResetChannel();
	}

	/**
	 * Acts only while running. stop must come before init, because init replaces timerJob and stop
	 * unregisters by the current job's identifier.
	 */
	public void reConfigure(Channel config) throws EpiBaseException {
		if (isRunning) {
			stop(); /* Channel will be reconfigured during the restart */
			init(config);
			start();
		}
	}

	public void start() throws EpiBaseException {
		if (!isRunning) {
			isRunning = true;
			// Registered under the channel's qualified name, with a timing key from TimerHelper
			// that matches the one onDeploy registers.
			timerService.registerTimerJob(new SynchronizedTimerJob(timerJob, getConfig().getReference()), getConfig().getQualifiedName(), timer, TimerHelper.createFromChannel(getConfig()));
			startedAt = new Date();
		}
	}

	public void stop() throws EpiBaseException {
		if (isRunning) {
			timerService.unRegisterTimerEvent(timerJob.getIdentifier());
			isRunning = false;
		}
	}

	/**
	 * Counts only published events. Files that fail without a network error don't count toward
	 * maxEventCount.
	 */
	private void doWork() throws EpiBaseException {
		EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = eventService.getEventClient();
		FtpListenerConfig config = getConfig();
		int counter;

		try {
			initConnection();
			counter = 0;
		} catch (EpiBaseException e1) {
			// If the connection can't be opened, the error is reported and the tick ends without
			// scanning the server.
			execLogger.log(Level.SEVERE, "Error during FTP processing", e1);
			SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, "Ftp inbound listener",
					EventHelper.createScenarioContext("ftp polling", config.getReference().getProcessScenarioID(), EventHelper.createElementContext(config.getReference()), null),
					EventHelper.createFromThrowable("ftp polling", e1));
			eventClient.publishEventEnforced(tokenEvent);
			lastError = e1.getLocalizedMessage();
			return;
		}
		try {
			FtpServer ftpServer = getFtpServer();
			execLogger.info("Scanning server: " + ftpServer.getURI());

			// The listing is stored in fields rather than locals so the rename helpers can read
			// and update it during the loop.
			currentFileNames = connection.listNames();

			currentFileIndex = 0;
			while (currentFileIndex < currentFileNames.length) {
				String filename = currentFileNames[currentFileIndex];
				// Checked before the filter is applied, so a poll publishes at most maxEventCount
				// events. With 20 and 50 matching files, 20 are handled and the rest keep their
				// names until a later tick. With 0, nothing is handled.
				if (counter >= maxEventCount) {
					return;
				}
				// skip the "." and ".." entries
				if (!filename.equals(".") && !filename.equals("..") && fileFilter.matcher(filename).matches()) {

					execLogger.info("recognized file " + filename);
					LocalVars localVars = new LocalVars();

					// True once the file on the server carries the work name; the catch block uses
					// it to decide how to restore or mark the file.
					boolean renamedToWorkFile = false;
					RuntimeContextHandle contextHandler = null;
					try {
						localVars.setVariable(FtpListenerConfig.ORIG_FILENAME, filename);

						// Renaming first claims the file before it is read. The work name goes
						// into NEW_FILENAME, which the GET command and the success action both
						// read.
						String workFilename = renameToWorkFile(filename, config.getWorkSuffix());
						localVars.setVariable(FtpListenerConfig.NEW_FILENAME, workFilename);
						renamedToWorkFile = true;
						// Created only after the rename succeeds, so an earlier failure leaves
						// contextHandler null and skips both rollback and close.
						contextHandler = RuntimeContext.createContext(false, qosLevel.getQos());
						kpiManager.onInvocationStart();

						execLogger.info("renamed to " + workFilename);

						// **** read file ****
						long lStart = System.currentTimeMillis();
						// GET reads the file named by the NEW_FILENAME variable and stores the
						// parsed message in the variable MSG, using the configured deserializer
						// and inbound stream steps.
						FtpCommand getFile = new FtpCommand(FtpCommandType.GET);
						getFile.setArgument(0, FtpArgument.makeStringReference(FtpListenerConfig.NEW_FILENAME));
						getFile.setArgument(1, FtpArgument.makeMessageReference("MSG"));
						MessageSerializationConfig deserializer = config.getDeserializer();
						getFile.setSerializationConfig(deserializer);
						getFile.setStreamSteps(config.getInboundSteps());

						execute(getFile, localVars, qosLevel.isOptimizeForMassdata());
						Message msg = (Message) localVars.getVariable("MSG");
						long lDauer = System.currentTimeMillis() - lStart;
						// Integer division logs whole seconds, so 2500 ms appears as 2.
						execLogger.info("imported file. Duration: " + lDauer / 1000);

						// **** success **** update tag or rename file

						FtpCommand successCommand = config.getSuccessAction();
						// A CHANGE_EXT_UNIQUE or MOVE action writes the file's final name back
						// into NEW_FILENAME. With REMOVE the file is deleted, so the event below
						// leaves that property out.
						executeFileAction(successCommand, localVars);

						// **** publish event ****
						FiredEvent fileRecognized = new FiredEvent(getName(), qosLevel.getQos(), config.getReference());
						VariableContainer eventProperties = fileRecognized.getEventProperties();

						eventProperties.setVariable("MSG", msg);
						eventProperties.setVariable(FtpListenerConfig.ORIG_FILENAME, filename);
						if (successCommand.getCommandType() != FtpCommandType.REMOVE) {
							String newFilepath = (String) localVars.getVariable(FtpListenerConfig.NEW_FILENAME);
							eventProperties.setVariable(FtpListenerConfig.NEW_FILENAME, newFilepath);
						}
						publisher.publishEvent(fileRecognized, qosLevel);
						counter++;

						// The commit comes only after the event has been published, so a publish
						// failure rolls the context back through the catch block.
						contextHandler.commit();
						kpiManager.onInvocationOk();

					} catch (Exception e) {
						SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.CHANNEL_INSTANCE, EventAction.UNDEFINED, "Ftp inbound listener",
								EventHelper.createScenarioContext("ftp polling", config.getReference().getProcessScenarioID(), EventHelper.createElementContext(config.getReference()), null),
								EventHelper.createFromThrowable("ftp listen", e));
						eventClient.publishEventEnforced(tokenEvent);
						// Each failed file overwrites lastError, so only the latest failure of a
						// poll is kept.
						lastError = e.getLocalizedMessage();
						if (contextHandler != null) {
							contextHandler.rollback();
						}
						execLogger.log(Level.SEVERE, "Error during FTP file processing", e);
						if (renamedToWorkFile) {
							// With a network error, the work file is renamed back to its original
							// name so a later poll can pick it up again. Any other error applies
							// the configured error action, by default an "err" extension. If the
							// error action throws, the exception leaves this catch and the outer
							// catch ends the poll.
							kpiManager.onInvocationErr();
							// **** error ****
							if (connection.wasNetworkError()) {
								// network problem, stop following files
								counter = maxEventCount; // poll ends
								// set back the workfile to the original name, so it will be picked up again
								try {
									FtpCommand resetCommand = new FtpCommand(FtpCommandType.RENAME);
									resetCommand.setArgument(0, FtpArgument.makeStringReference(FtpListenerConfig.NEW_FILENAME));
									resetCommand.setArgument(1, FtpArgument.makeStringReference(FtpListenerConfig.ORIG_FILENAME));
									execute(resetCommand, localVars, qosLevel.isOptimizeForMassdata());
								} catch (Exception e1) {
									execLogger.log(Level.SEVERE, "Failed to reset FTP filename after error", e1);
								}
							} else {
								// non network problem
								FtpCommand errorCommand = config.getErrorAction();
								executeFileAction(errorCommand, localVars);
							}
						} else if (connection.wasNetworkError()) {
							// network problem before we could even rename, give up polling
							counter = maxEventCount; // poll ends
						}
					} finally {
						if (contextHandler != null) {
							contextHandler.close();
						}
					}
				}
				currentFileIndex++;
			}
		} catch (Throwable e) {
			execLogger.log(Level.SEVERE, "Error during FTP processing", e);
			SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, "Ftp inbound listener",
					EventHelper.createScenarioContext("ftp polling", config.getReference().getProcessScenarioID(), EventHelper.createElementContext(config.getReference()), null),
					EventHelper.createFromThrowable("ftp polling", e));
			eventClient.publishEventEnforced(tokenEvent);
			lastError = e.getLocalizedMessage();

		} finally {
			releaseConnection();
		}
	}

	/**
	 * Example: "a.txt" with suffix "wrk" or ".wrk" becomes "a.txt.wrk" before the uniqueness
	 * check. workSuffix must not be null.
	 */
	private String renameToWorkFile(String fileName, String workSuffix) throws EpiBaseException {

		StringBuilder buffer = new StringBuilder(30);
		buffer.append(fileName);

		if (!workSuffix.startsWith(".")) {
			buffer.append('.');
		}
		buffer.append(workSuffix);

		String newName = buffer.toString();
		FilePattern toFileName = new FilePattern(newName);
		// The uniqueness check uses the listing only; this method doesn't add the work name to it.
		newName = toFileName.uniqueName(currentFileNames);
		connection.rename(fileName, newName);
		return newName;
	}

	/**
	 * Handles CHANGE_EXT_UNIQUE here and passes every other command to the inherited execute. As
	 * built by FtpListenerConfig, arguments 0 and 2 both refer to NEW_FILENAME, so the work name
	 * is replaced by the final name.
	 */
	private void executeFileAction(FtpCommand command, LocalVars localVars) throws EpiBaseException {
		// ensure the target file name is unique among the listed files
		if (command.getCommandType() == FtpCommandType.CHANGE_EXT_UNIQUE) {
			String fileName = command.getStr(0, localVars);
			String extension = command.getStr(1, localVars);

			String outFilenameVar = command.getVarname(2);

			FilePattern toFileName = new FilePattern(fileName, extension);
			String toName = toFileName.uniqueName(currentFileNames);
			connection.rename(fileName, toName);
			// rename in memory as well
			currentFileNames[currentFileIndex] = toName;
			localVars.setVariable(outFilenameVar, toName);
		} else {
			super.execute(command, localVars, qosLevel.isOptimizeForMassdata());
		}

	}

	/**
	 * Inbound only; response messages are not handled.
	 */
	public void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject) {
		// ignored
	}

	/** method gets executed when newly deployed, to register the timing with the timer service */
	public static void onDeploy(Channel channel) throws EpiBaseException {
		// Registers the channel's timing under the same key that start later uses when it
		// registers the job.
		TimerFactory timerFactory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
		FtpListenerConfig config = (FtpListenerConfig) channel;
		timerFactory.registerTiming(TimerHelper.createFromChannel(channel), config.getTiming());
	}

	/** method gets executed when undeployed, to remove timer info from service */
	public static void onUnDeploy(Channel channel) throws EpiBaseException {
		TimerFactory timerFactory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
		// Removes the timing by qualified name.
		timerFactory.removeTiming(channel.getQualifiedName());
	}

	/** method gets executed when reconfigured */
	public static void onReDeploy(Channel channel) throws EpiBaseException {
	}

}
