/*
 * Holds the settings of one FTP command channel on top of the common FTP settings inherited from
 * FtpConfig: a parameter list and an ordered list of FtpCommand objects. Reference collection goes
 * first to the base class and then to each command. onCreation adds a default service interface
 * and the MSG parameter. copyState gives the target its own parameter list and a clone of each
 * command.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The definition of a single FTP channel 
 *
 */
public class FtpChannelConfig extends FtpConfig {

	/**
	 * Starts empty. It only gains the MSG parameter when onCreation runs, so a config that has
	 * just been constructed has no parameters.
	 */
	private List<Parameter> parameters;
	/**
	 * Commands are kept in configuration order. FtpChannelValidator reports an error when this
	 * list is empty.
	 */
	private List<FtpCommand> commands;
	
	public FtpChannelConfig(String processSenarioID, long ID) {
		super(processSenarioID, ID);
		parameters = new LinkedList<Parameter>();
		commands = new LinkedList<FtpCommand>();
	}
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList){
		// The base references and then each command's references are appended to the same list
		// that the caller supplies. Nothing here removes duplicates.
		super.getReferenceElements(scenario,referenceList);
		for(FtpCommand command: commands){
			command.getReferenceElements(scenario, referenceList);
		}
	}

	@Override
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> references){
		super.getNamedReferences(scenario, references);
		for(FtpCommand command: commands){
			command.getNamedReferences(scenario, references);
		}
	}

	@Override
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		super.onCreation(scenario);
		// The default interface is created before MSG is appended, so the REQUEST interface exists
		// whenever the parameter does.
		ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
		//create the default service interface with request pattern
		interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST, "DEFAULT_INTERFACE", false, null);
		
		// now we add the 'MSG' parameter

		Parameter msgPar = new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.IN_OUT, true, LocalizedStringRepository.get("description.send/receive_message"));
		this.parameters.add(msgPar);
	}

	public boolean supportsCopy(){
		return true;
	}
	
	@Override
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		FtpChannelConfig targetConfig = (FtpChannelConfig) target;
		// The cast requires the target to be an FtpChannelConfig; any other Channel throws
		// ClassCastException before anything is copied.
		super.copyState(scenario, targetConfig);
		targetConfig.parameters = TypeHelper.cloneParameterList(this.parameters);
		// If this config has no command list, the target keeps its existing commands. Otherwise it
		// receives an ArrayList sized to the count, holding one clone per command.
		if(commands!=null){
			int cnt = commands.size();
			targetConfig.commands = new ArrayList<FtpCommand>(cnt);
			for(FtpCommand cmd: commands){
				targetConfig.commands.add(cmd.clone());
			}
		}
	}

	/**
	 * Returns the live list, so changes a caller makes are seen by the channel and its validator.
	 */
	public List<FtpCommand> getCommands() {
		return commands;
	}

	public void setCommands(List<FtpCommand> commands) {
		this.commands = commands;
	}

	/**
	 * Returns a list of input and output parameters for this channel.
	 * At least the 'MSG' parameter is used for message exchange.
	 * @return a list of parameters - default parameters for the adapter type
	 */
	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}
	
}
