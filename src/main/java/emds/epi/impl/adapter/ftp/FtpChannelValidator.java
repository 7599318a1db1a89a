/*
 * Checks an FTP command channel. It runs the common FTP checks, reports an error when no command
 * is defined, and then lets each command validate itself against the channel config.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

import java.util.List;

/**
 * Validation of a FTP channel with a set of commands.
 */
public class FtpChannelValidator extends FtpValidator {

	@Override
	public void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result){
		//validate the common FTP settings first
		super.validateChannel(scenario, channel, result);
		FtpChannelConfig ftpConfig = (FtpChannelConfig) channel;
		List<FtpCommand> commands = ftpConfig.getCommands();
		// The command list must not be null here. A null list from setCommands would throw before
		// any error is reported.
		ValidationHelper.checkBooleanVal(ftpConfig, !commands.isEmpty(), LocalizedStringRepository.get("exception.no_ftp_command_defined"), result);
		for(FtpCommand command: commands){
			command.validate(scenario, ftpConfig, result);
		}
	}

	/**
	 * Returns true for every channel, whatever the argument.
	 */
	public boolean needNullReferenceValidation(Channel element) {
		return true;
	}

}
