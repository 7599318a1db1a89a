/*
 * Checks an FTP channel configuration: a channel name and a server reference are required. When no
 * user is selected, the referenced server is loaded and a warning is added only if it uses
 * user/password authentication.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

/**
 * FTP Fetch Channel Validator
 * 
 */
public abstract class FtpValidator implements ChannelValidator 
{
    public void validateChannel(ProcessScenarioReader aScenario, Channel aChannel, ValidationResult result) 
    {
        FtpConfig ftpConfig = (FtpConfig) aChannel;
        ValidationHelper.checkNullString(ftpConfig, ftpConfig.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
        ValidationHelper.checkNullObject(ftpConfig, ftpConfig.getServerReference(), "no ftp server selected", result);
        if (ftpConfig.getUserRef() == null)
        {
            if (ftpConfig.getServerReference() != null)
            {
                // Loaded only when a reference exists, since a missing one was already reported
                // above; a certificate-mode server needs no user and gets no warning.
                FtpServer ftpServer = (FtpServer) aScenario.load(ftpConfig.getServerReference());
                if (ftpServer.getAuthMode() == FtpServer.AuthenticationMode.FTP_USER_PASSOWRD)
                    result.addResult(ValidationType.WARNING, ftpConfig.getReference(), null, ftpConfig.getName(), "no user selected");
            }
        }
    }
}
