/*
 * Swing form for the server entry and user credential of an FTP channel. createComponents builds
 * the widgets and layoutComponents places them. readChannelState fills the widgets from the
 * FtpConfig, and writeChannelState stores the chosen server and user references back into it. Both
 * item events and panel-state events from the server panel lead to selectItem. selectItem loads
 * the chosen FtpServer and shows its URI, description and authentication mode in read-only fields.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.graph.FormChannelEditor;
import emds.util.EnvironmentPanelChangeListener;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JSecurityComboBox;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JTextField;

/**
 * GUI component to edit the identification and communication parameter of a FTP Channel.
 * It is based on the {@link emds.epi.graph.FormChannelEditor} base class.
 */
public abstract class FtpChannelEditor extends FormChannelEditor implements EnvironmentPanelChangeListener, ItemListener {

	/**
	 * Its combo box is watched twice, through addPanelStateListener and addItemListener. Both
	 * routes end in selectItem.
	 */
	private JEnvironmentPanel<FtpServer> serverEntryPanel;
	private FtpServer selectedServer;
	private JTextField urlField;
	private JTextField description;
	private JTextField authenticationMethod;
	private JSecurityComboBox userBox;

	@Override
	protected void createComponents() {
		super.createComponents();
		serverEntryPanel = new JEnvironmentPanel<FtpServer>(FtpServer.class);
		urlField = new JTextField(40);
		// The URL, description and authentication fields cannot be edited. Only selectItem writes
		// to them, with values taken from the selected server entry.
		urlField.setEditable(false);
		description = new JTextField(30);
		description.setEditable(false);
		authenticationMethod = new JTextField(30);
		authenticationMethod.setEditable(false);
		serverEntryPanel.addPanelStateListener(this);
		serverEntryPanel.getComboBox().addItemListener(this);
		// Only credentials of type TECHNICAL_LOGIN are offered for the user selection.
		userBox = new JSecurityComboBox(CredentialType.TECHNICAL_LOGIN);
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		appendComponent(LocalizedStringRepository.get("description.server_entry"), serverEntryPanel);
		appendComponent(LocalizedStringRepository.get("description.url_to_server"), urlField);
		appendComponent(LocalizedStringRepository.get("description.description"), description);
		appendComponent(LocalizedStringRepository.get("description.authentication"), authenticationMethod);	
		appendComponent(LocalizedStringRepository.get("description.user"), userBox);	
	}

	@Override
	protected FtpConfig getChannel(){
		return (FtpConfig) super.getChannel();
	}
	
	@Override
	protected void readChannelState(boolean onInit) {
		super.readChannelState(onInit);
		//initialize config
		FtpConfig ftpConfig = (FtpConfig) channel;
		NamedReference<Credential> userRef = ftpConfig.getUserRef();
		//initialize panels and select the respective server ref
		serverEntryPanel.initialize(this.scenario);
		serverEntryPanel.selectByReference(ftpConfig.getServerReference());
		// The localized "not used" text is the label for choosing no credential.
		userBox.initialize(scenario, LocalizedStringRepository.get("description.not_used"));
		userBox.selectByReference(userRef);
		// Called directly so the read-only fields show the preselected server, whether or not
		// selectByReference raised an item event.
		panelStateChanged(this.serverEntryPanel);
	}

	@Override
	protected void writeChannelState() throws EpiBaseException {
		super.writeChannelState();
		FtpConfig ftpConfig = (FtpConfig) channel;
		NamedReference<Credential> userRef = userBox.getSelectedReference();
		ftpConfig.setServerReference(serverEntryPanel.getSelectedReference());
		ftpConfig.setUserRef(userRef);
	}
	
	private void selectItem(ScenarioElementInfo<FtpServer> info){
		Reference<FtpServer> serverRef = info.getReference(); 
		selectedServer = (FtpServer) scenario.load(serverRef);
		try {
			// If the URI cannot be built, the exception text is shown in the URL field and the
			// description and mode are still filled.
			URI url = selectedServer.getURI();
			this.urlField.setText(url.toString());
		} catch (URISyntaxException use){
			this.urlField.setText(use.toString());
		}
		String descr = selectedServer.getDescription();
		FtpServer.AuthenticationMode authMode = selectedServer.getAuthMode();
		// Only the two listed modes set text. For any other mode the field keeps the text from the
		// previously selected server. Only the username/password case enables the user box; the
		// certificate case leaves its state unchanged.
		switch(authMode){
		case FTP_CERTIFICATE:
			authenticationMethod.setText("Certificate");
			break;
		case FTP_USER_PASSOWRD:
			authenticationMethod.setText(LocalizedStringRepository.get("description.username/password"));
			userBox.setEnabled(true);
			break;
		}
		description.setText(descr);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void itemStateChanged(ItemEvent e) {
		// A change of selection also raises DESELECTED for the old item. Ignoring it stops the
		// previous server from being loaded.
		if(e.getStateChange()==ItemEvent.SELECTED){
			Object item = e.getItem();
			selectItem((ScenarioElementInfo<FtpServer>) item);
		}		
	}
	
	@SuppressWarnings("unchecked")
	public void panelStateChanged(JEnvironmentPanel<? extends EnvironmentEntry> eventSource) {
		Object item = eventSource.getComboBox().getSelectedItem();
		// The item is null when the combo box is empty, and then the displayed fields are left as
		// they are.
		if(item!=null)  {
			selectItem((ScenarioElementInfo<FtpServer>)item);
		}
	}

}
