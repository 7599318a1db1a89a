/*
 * Holds the settings of the inbound FTP channel and turns them into the objects the listener uses.
 * onCreation sets the defaults and declares the inputs MSG, ORIG_FILENAME and NEW_FILENAME on the
 * default interface; these names match the event properties the listener publishes. copyState
 * copies every setting except pollingDuration into another instance. getSuccessAction and
 * getErrorAction build FtpCommands whose file argument is the NEW_FILENAME variable, so they act
 * on whatever name the listener last stored there.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.util.Duration;
import emds.util.LogHelper;
import emds.util.ServiceInterfaceUtil;
import emds.util.StreamStepHelper;
import emds.util.TimeUnit;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Configuration of the inbound ftp channel. */
public class FtpListenerConfig extends FtpConfig {

	/**
	 * These variable names tie together the listener's local variables, the command arguments, the
	 * event properties and the interface parameters; renaming one breaks that link.
	 */
	public static final String ORIG_FILENAME = "origFilename";
	public static final String NEW_FILENAME = "changedFilePath";
	/**
	 * A wildcard pattern when simplePattern is true, otherwise a regular expression. The listener
	 * converts it in init.
	 */
	private String pattern;
	private boolean simplePattern;
	/**
	 * Used only when timing is null; see getTiming.
	 */
	private Duration pollingDuration;
	private PeriodicallyTimerBase timing;
	private int maxEventCount;
	private String workSuffix;

	// read further specifications
	private MessageSerializationConfig deserializer;
	private List<StreamStepConfig> inboundSteps = new ArrayList<StreamStepConfig>();

	/* actions applied to the file after success or error */
	private String successAction;
	/**
	 * Action names are resolved by FtpCommandType.lookup in makeCommand. Suffixes apply to
	 * CHANGE_EXT_UNIQUE and MOVE_CHANGE_EXT, target directories to MOVE and MOVE_CHANGE_EXT.
	 */
	private String successSuffix;
	private String successTargetdir;
	private String errorAction;
	private String errorSuffix;
	private String errorTargetdir;

	/**
	 * Filled by onCreation and handed to the default interface.
	 */
	private List<Parameter> parameters = new LinkedList<Parameter>();

	public FtpListenerConfig(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}

	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);

		// The deserializer is optional, so it contributes references only when set.
		if (deserializer != null) {
			deserializer.getReferenceElements(scenario, referenceList);
		}

		StreamStepHelper.getReferenceElements(scenario, inboundSteps, referenceList);
	}

	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
		super.getNamedReferences(scenario, referenceList);
		StreamStepHelper.getNamedReferences(scenario, inboundSteps, referenceList);
	}

	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		super.onCreation(scenario);
		// The defaults mean: names containing a dot, polled every 10 seconds, at most 20 per poll.
		// Work files get "wrk", successful files "ok" and failed files "err", each through a
		// unique extension change.
		simplePattern = true;
		pattern = "*.*";
		pollingDuration = new Duration(10, TimeUnit.SECOND);
		maxEventCount = 20;
		workSuffix = "wrk";
		deserializer = null;
		successAction = FtpCommandType.CHANGE_EXT_UNIQUE.getName();
		successSuffix = "ok";
		successTargetdir = null;
		errorAction = FtpCommandType.CHANGE_EXT_UNIQUE.getName();
		errorSuffix = "err";
		errorTargetdir = null;

		// create operation container

		ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);

		// The default interface must exist before getDefaultOperation can return it on the next
		// line.
		interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST, "DEFAULT_INTERFACE", false, null);
		// create input parameters for inbound channels
		Reference<ServiceInterface> defaultInterface = getDefaultOperation();
		// Parameter names must match the variables the listener sets on the fired event, or the
		// values won't reach the process.
		Parameter msgPar = new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, "Received message");
		Parameter origFilePar = new Parameter(FtpListenerConfig.ORIG_FILENAME, PropertyTypes.STRING, Parameter.UsagePattern.INPUT, true, "Original filename");
		Parameter newFilePar = new Parameter(FtpListenerConfig.NEW_FILENAME, PropertyTypes.STRING, Parameter.UsagePattern.INPUT, true, "renamed/moved path to file");
		parameters.add(msgPar);
		parameters.add(origFilePar);
		parameters.add(newFilePar);
		interfaceUtil.prepareInterface(defaultInterface, parameters);
	}

	public boolean supportsCopy() {
		return true;
	}

	/**
	 * Fields are assigned directly on the target. When this deserializer is null, the target keeps
	 * its own.
	 */
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		FtpListenerConfig targetConfig = (FtpListenerConfig) target;
		super.copyState(scenario, targetConfig);

		targetConfig.pattern = pattern;
		targetConfig.simplePattern = simplePattern;
		// Goes through getTiming, so a target copied from a config with only pollingDuration gets
		// the derived timer, even though pollingDuration itself isn't copied.
		targetConfig.timing = cloneTiming();
		targetConfig.maxEventCount = maxEventCount;
		targetConfig.workSuffix = workSuffix;
		if (deserializer != null) {
			targetConfig.deserializer = deserializer.clone();
		}
		targetConfig.inboundSteps = StreamChannel.copyStreamStepConfig(inboundSteps);
		targetConfig.successAction = successAction;
		targetConfig.successSuffix = successSuffix;
		targetConfig.successTargetdir = successTargetdir;
		targetConfig.errorAction = errorAction;
		targetConfig.errorSuffix = errorSuffix;
		targetConfig.errorTargetdir = errorTargetdir;
		targetConfig.parameters = TypeHelper.cloneParameterList(parameters);

	}

	/**
	 * Returns null when no timing can be derived or cloning fails; a clone failure is logged.
	 */
	private PeriodicallyTimerBase cloneTiming() {
		PeriodicallyTimerBase result = getTiming();
		try {
			if (result == null) {
				return null;
			}
			return result.clone();
		} catch (CloneNotSupportedException e) {
			LogHelper.logError("Failed to clone timer config", e);
			return null;
		}
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public boolean isSimplePattern() {
		return simplePattern;
	}

	public void setSimplePattern(boolean simplePattern) {
		this.simplePattern = simplePattern;
	}

	/**
	 * When no timing is set, each call builds a new timer from pollingDuration. Returns null when
	 * both are unset.
	 */
	public PeriodicallyTimerBase getTiming() {
		if (timing == null && pollingDuration != null) {
			return new PeriodicallyTimer("PeriodicallyTiming", -1, pollingDuration);
		}
		return timing;
	}

	public void setTiming(PeriodicallyTimerBase timing) {
		this.timing = timing;
	}

	public int getMaxEventCount() {
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}

	public String getWorkSuffix() {
		return workSuffix;
	}

	public void setWorkSuffix(String workSuffix) {
		this.workSuffix = workSuffix;
	}

	public MessageSerializationConfig getDeserializer() {
		return deserializer;
	}

	public void setDeserializer(MessageSerializationConfig deserializer) {
		this.deserializer = deserializer;
	}

	public List<StreamStepConfig> getInboundSteps() {
		return inboundSteps;
	}

	public void setInboundSteps(List<StreamStepConfig> inboundSteps) {
		this.inboundSteps = inboundSteps;
	}

	/**
	 * These return the raw action names; getSuccessAction and getErrorAction build commands from
	 * them.
	 */
	public String getSuccessActionName() {
		return successAction;
	}

	public void setSuccessActionName(String successAction) {
		this.successAction = successAction;
	}

	public String getSuccessSuffix() {
		return successSuffix;
	}

	public void setSuccessSuffix(String successSuffix) {
		this.successSuffix = successSuffix;
	}

	public String getSuccessTargetdir() {
		return successTargetdir;
	}

	public void setSuccessTargetdir(String successTargetdir) {
		this.successTargetdir = successTargetdir;
	}

	public String getErrorActionName() {
		return errorAction;
	}

	public void setErrorActionName(String errorAction) {
		this.errorAction = errorAction;
	}

	public String getErrorSuffix() {
		return errorSuffix;
	}

	public void setErrorSuffix(String errorSuffix) {
		this.errorSuffix = errorSuffix;
	}

	public String getErrorTargetdir() {
		return errorTargetdir;
	}

	public void setErrorTargetdir(String errorTargetdir) {
		this.errorTargetdir = errorTargetdir;
	}

	/**
	 * Builds a new command on each call.
	 */
	public FtpCommand getSuccessAction() {
		return makeCommand(successAction, successTargetdir, successSuffix);
	}

	public FtpCommand getErrorAction() {
		return makeCommand(errorAction, errorTargetdir, errorSuffix);
	}

	/**
	 * Returns null for any type other than the four handled here. Example: MOVE with dirpath
	 * "done" becomes MOVE_CHANGE_EXT to "done" with an empty extension.
	 */
	private static FtpCommand makeCommand(String action, String dirpath, String extension) {
		FtpCommandType commandType = FtpCommandType.lookup(action);
		FtpCommand command = null;
		if (commandType == FtpCommandType.REMOVE) {
			command = new FtpCommand(commandType);
			command.setArgument(0, FtpArgument.makeStringReference(FtpListenerConfig.NEW_FILENAME));

		} else if (commandType == FtpCommandType.CHANGE_EXT_UNIQUE) {
			command = new FtpCommand(commandType);
			command.setArgument(0, FtpArgument.makeStringReference(FtpListenerConfig.NEW_FILENAME));
			command.setArgument(1, FtpArgument.makeStringLiteral(extension));
			// always store back to the NEW_FILENAME (variable will be static name)
			command.setArgument(2, FtpArgument.makeStringReference(FtpListenerConfig.NEW_FILENAME));

		} else if (commandType == FtpCommandType.MOVE) {
			// convenience (same as MOVE_CHANGE_EXT, but ending with "")
			command = new FtpCommand(FtpCommandType.MOVE_CHANGE_EXT);
			// Argument 3 writes the moved path back into NEW_FILENAME, so the event reports the
			// final location.
			command.setArgument(0, FtpArgument.makeStringReference(FtpListenerConfig.NEW_FILENAME));
			command.setArgument(1, FtpArgument.makeStringLiteral(dirpath));
			command.setArgument(2, FtpArgument.makeStringLiteral(""));
			// always store back to the NEW_FILENAME (variable will be static name)
			command.setArgument(3, FtpArgument.makeStringReference(FtpListenerConfig.NEW_FILENAME));
		} else if (commandType == FtpCommandType.MOVE_CHANGE_EXT) {
			command = new FtpCommand(commandType);
			command.setArgument(0, FtpArgument.makeStringReference(FtpListenerConfig.NEW_FILENAME));
			command.setArgument(1, FtpArgument.makeStringLiteral(dirpath));
			command.setArgument(2, FtpArgument.makeStringLiteral(extension));
			// always store back to the NEW_FILENAME (variable will be static name)
			command.setArgument(3, FtpArgument.makeStringReference(FtpListenerConfig.NEW_FILENAME));
		}
		return command;
	}

}
