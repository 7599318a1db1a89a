/*
 * Runs a configured list of FTP commands each time an outbound call is served, and reports a
 * running flag plus the last command executed. serveMethod maps the call's arguments onto local
 * variables through the configured parameter declarations and opens a connection. It then executes
 * every command in config order against those variables and builds the result map from them. start
 * and stop only set isRunning, which getState and reConfigure read. The current field is shared by
 * serveMethod, getState and resetAdapterState.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.impl.processengine.LocalVars;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FtpOutboundChannel
    extends FtpChannel
    implements OutboundChannel {

  /**
   * Set only by start and stop; decides whether reConfigure re-initializes and whether getState
   * adds details.
   */
  private boolean isRunning;

  /** when not null then only the ftp command being executed */
  private FtpCommand current;

  public FtpOutboundChannel() {
    // nothing to be done
  }

  @Override
  public FtpChannelConfig getConfig() {
    return (FtpChannelConfig) super.getConfig();
  }

  /**
   * Does nothing while stopped; while running, the new config is applied through init between stop
   * and start.
   */
  public void reConfigure( Channel config)
    throws EpiBaseException {
    if( isRunning) {
      stop();
      init( config);
      start();
    }
  }

  public Map<String, Object> serveMethod( Map<String, Object> arguments,
                                          boolean optimizeForMassData)
    throws EpiBaseException {
    final FtpChannelConfig config = getConfig();

    final List<Parameter> parameterDecls = config.getParameters();
    final LocalVars localVars = new LocalVars();
    // Fills localVars from arguments for the parameter declarations that pass INPUT_FILTER; the
    // commands below run against these variables.
    TypeHelper.initExternal( parameterDecls, TypeHelper.INPUT_FILTER, localVars, arguments);

    initConnection();
    try {
      // Build up parameter map from method argument and function
      // parameter declaration
      final Map<String, Object> outVars = new HashMap<String, Object>();
      for( FtpCommand command : config.getCommands()) {
        // Set before execute so getState can show the command in progress. It stays set after the
        // loop, so it then names the last command run until resetAdapterState clears it.
        current = command;
        execute( command, localVars, optimizeForMassData);
      }
      // Copies the variables that pass OUTPUT_FILTER from localVars into outVars, which becomes
      // the call's result.
      TypeHelper.returnExternal( parameterDecls, TypeHelper.OUTPUT_FILTER, localVars, outVars);
      return outVars;

    } finally {
      // Runs whether the commands finish or one of them throws.
      releaseConnection();
    }
  }

  public AdapterState getState() {
    final AdapterState adapterState = new AdapterState();
    final AdapterDetailList details = new AdapterDetailList();

    // 1 while running and 0 when stopped; a stopped adapter reports neither the last command nor
    // the last error.
    adapterState.setAdapterState( isRunning
                                           ? 1
                                           : 0);
    if( this.isRunning) {
      // Last command describing only the ftp command being executed
      final FtpCommand cmd = current;
      if( cmd != null) {
        details.addAdapterDetail( "Info", "Last command", cmd.toString());
      }
      setLastError( adapterState);
    }
    adapterState.setDetailInfo( details.getData());
    return adapterState;
  }

  /**
   * @see emds.epi.impl.adapter.ftp.FtpChannel#resetAdapterState()
   */
  @Override
  public void resetAdapterState() {
    super.resetAdapterState();
    // Also forgets the last command, so getState stops reporting it.
    current = null;
  }

  public void start() {
    this.isRunning = true;
  }

  public void stop() {
    this.isRunning = false;
  }

  public boolean supportsGlobalTransaction() {
    return false;
  }
}
