package emds.epi.impl.adapter.ftp;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.validation.EnvironmentEntryValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;

/**
 * Check FTP Server definition entered for minimal validity requirements.
 * This validator is designated as the general validator to perform basic checks that
 * need to be passed by an FTP Server definitions. 
 */
public class FtpServerValidator implements EnvironmentEntryValidator {
  
  /**
   * Checks if an FTP Server configuration contains sufficient (required level) information
   */
  public void validateEnvironmentEntry(EnvironmentEntry anEntry, ValidationResult result) {

    FtpServer serverEntry = (FtpServer)anEntry;
    
    ValidationHelper.checkNullString(serverEntry, serverEntry.getName(), "Name attribute not set", result);
    ValidationHelper.checkNullString(serverEntry, serverEntry.getHost(), "Host attribute not set", result);
    
    ValidationHelper.checkBooleanVal(serverEntry, 
                                      serverEntry.getPort() > 0,
                                      "Port attribute not properly set", 
                                      result);
    
    String path = serverEntry.getInitialDirectory();
    
    //empty string means "ftp login-directory"
    if (path == null  ||  path.length() == 0)
      return; //all fine
    
    //check whether root directory looks like an absolute path
    boolean isAbsolute = path.startsWith("/")  
                        || (path.length() > 2 && path.charAt(1) == ':'  &&  path.charAt(2) == '\\');
    
    if (!isAbsolute)
      result.addResult(ValidationType.WARNING, 
                        serverEntry.getReference(), 
                        null, 
                        serverEntry.getName(), 
                        "Initial directory should denote an absolute path");
    
  }
  

}
