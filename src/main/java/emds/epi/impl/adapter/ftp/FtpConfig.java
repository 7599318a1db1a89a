/*
 * Abstract base for FTP channel configurations. It adds a server reference and a credential
 * reference to the state Channel already holds. copyState and getReferenceElements first call the
 * superclass and then handle these two fields; getNamedReferences reports the credential only.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.impl.modell.AliasResolver;

import java.util.List;

/**
 * Represents an abstract ftp {@link Channel} in a {@link ProcessScenario} of
 * the persistency layer. 
 *
 */
public abstract class FtpConfig extends Channel {
    
    private Reference<FtpServer> serverReference;
    private NamedReference<Credential> userRef;

    public FtpConfig(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    @Override
    public void copyState(ProcessScenario scenario, Channel target)
        throws EpiBaseException {
        // target must be an FtpConfig, or the cast throws ClassCastException. The two reference
        // fields are assigned, not duplicated, so source and target share the same reference
        // objects.
        FtpConfig targetConfig = (FtpConfig) target;
        super.copyState(scenario, targetConfig);
        targetConfig.serverReference = serverReference;
        targetConfig.userRef = userRef;
    }

    @Override
    public void getReferenceElements(ProcessScenarioReader scenario,
        List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        // The server reference is added without a null check, unlike userRef in
        // getNamedReferences.
        referenceList.add(this.serverReference);
        // The credential reference is handed to AliasResolver, which decides what is added to the
        // list, instead of being added directly.
        AliasResolver.resolveAlias(scenario, Credential.class, userRef, referenceList);
    }
    public void getNamedReferences(ProcessScenarioReader scenario,
        List<NamedReference<?>> referenceList) {
        // Only a set credential reference is reported; when none is set the list is left
        // unchanged.
        if (userRef != null)
            referenceList.add(this.userRef);
    }
    
    
    public Reference<FtpServer> getServerReference() {
        return serverReference;
    }
    public void setServerReference(Reference<FtpServer> serverReference) {
        this.serverReference = serverReference;
    }
    public NamedReference<Credential> getUserRef() {
        return userRef;
    }
    public void setUserRef(NamedReference<Credential> userRef) {
        this.userRef = userRef;
    }
}
