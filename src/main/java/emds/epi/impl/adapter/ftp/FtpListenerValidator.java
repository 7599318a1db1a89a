/*
 * Checks a saved FtpListenerConfig after the base FTP checks, adding each problem to the shared
 * ValidationResult instead of throwing. The pattern, polling timing, work suffix and deserializer
 * must all be set, and the maximum event count must be positive. A suffix and an archive directory
 * are required only for the actions that use them. This follows the same split the listener editor
 * uses to enable its fields.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;

public class FtpListenerValidator
    extends FtpValidator {

  public FtpListenerValidator() {
  }

  /**
   * @see FtpValidator#validateChannel(ProcessScenarioReader, Channel, ValidationResult)
   */
  public void validateChannel( ProcessScenarioReader scenario,
                               Channel channel,
                               ValidationResult result) {

    super.validateChannel( scenario, channel, result);
    // Any Channel that is not an FtpListenerConfig makes this cast throw ClassCastException.
    final FtpListenerConfig ftpListenerConfig = (FtpListenerConfig) channel;

    // Input fields
    ValidationHelper.checkNullString( ftpListenerConfig,
                                      ftpListenerConfig.getPattern(),
                                      "missing file pattern", result);
    ValidationHelper.checkNullObject( ftpListenerConfig, ftpListenerConfig.getTiming(),
                                      "polling is invalid", result);
    ValidationHelper.checkNullString( ftpListenerConfig,
                                      ftpListenerConfig.getWorkSuffix(),
                                      "missing work suffix", result);
    // A count of zero or below fails; the editor stores 10 when its field is empty, which passes.
    ValidationHelper.checkBooleanVal( ftpListenerConfig,
                                      ftpListenerConfig.getMaxEventCount() > 0,
                                      "At least one maximal simultaneous event expected",
                                      result);
    ValidationHelper.checkNullObject( ftpListenerConfig,
                                      ftpListenerConfig.getDeserializer(),
                                      "message de-serializer not specified", result);
    final String successActionName = ftpListenerConfig.getSuccessActionName();
    final FtpCommandType successAction = FtpCommandType.lookup( successActionName);
    // CHANGE_EXT_UNIQUE and MOVE_CHANGE_EXT need a suffix, and MOVE and MOVE_CHANGE_EXT need a
    // target directory. REMOVE, or a name that resolves to none of these types, needs neither,
    // while MOVE_CHANGE_EXT can report both missing values.
    if( successAction == FtpCommandType.CHANGE_EXT_UNIQUE ||
        successAction == FtpCommandType.MOVE_CHANGE_EXT) {

      ValidationHelper.checkNullString( ftpListenerConfig,
                                        ftpListenerConfig.getSuccessSuffix(),
                                        "Missing success suffix", result);
    }
    if( successAction == FtpCommandType.MOVE ||
        successAction == FtpCommandType.MOVE_CHANGE_EXT) {
      ValidationHelper.checkNullString( ftpListenerConfig,
                                        ftpListenerConfig.getSuccessTargetdir(),
                                        "Missing success archive directory", result);
    }

    // Same rules as for the success action, applied to the error suffix and error archive
    // directory.
    final String errorActionName = ftpListenerConfig.getErrorActionName();
    final FtpCommandType errorAction = FtpCommandType.lookup( errorActionName);
    if( errorAction == FtpCommandType.CHANGE_EXT_UNIQUE ||
        errorAction == FtpCommandType.MOVE_CHANGE_EXT) {
      ValidationHelper.checkNullString( ftpListenerConfig,
                                        ftpListenerConfig.getErrorSuffix(),
                                        "Missing error suffix", result);
    }
    if( errorAction == FtpCommandType.MOVE ||
        errorAction == FtpCommandType.MOVE_CHANGE_EXT) {
      ValidationHelper.checkNullString( ftpListenerConfig,
                                        ftpListenerConfig.getErrorTargetdir(),
                                        "Missing error archive directory", result);
    }
  }

  /**
   * Returns true for every element, whatever is passed in.
   */
  public boolean needNullReferenceValidation( Channel element) {
    return true;
  }
}
