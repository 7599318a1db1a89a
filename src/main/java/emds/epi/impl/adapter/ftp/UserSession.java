/*
 * Session contract: connect prepares a login, openConnection hands out connections,
 * releaseConnection takes them back, and releaseAll closes everything.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

public interface UserSession {

  String getProtocolName();

  NamedReference<Credential> getUserRef();

  boolean isConnected();

  void connect() throws EpiBaseException;

  Connection openConnection() throws EpiBaseException;

  void releaseConnection(Connection connection);

  void releaseAll();
}
