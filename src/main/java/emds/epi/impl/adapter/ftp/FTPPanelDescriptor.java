/*
 * Edits one FtpServer environment entry in a Swing form. init stores the entry and links this page
 * after the previous one. onActivate copies the entry's values into the widgets, and onDeactivate
 * writes the widgets back into that same entry. getEntry instead builds a separate FtpServer from
 * the current widget values without touching the stored one. Selecting a protocol or security mode
 * fires itemStateChanged, which enables or disables the dependent controls and replaces the port
 * with that protocol's default; because onActivate reads the stored entry, init must run before
 * it.
 */
package emds.epi.impl.adapter.ftp;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.landscape.entries.ProxyServerData;
import emds.epi.graph.dialogs.EntryPanelDescriptor;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JStringComboBox;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FTPPanelDescriptor extends EntryPanelDescriptor implements ItemListener {
	
	/**
	 * Order and spelling matter: getProtocol returns these exact strings, and the adjust methods
	 * and the FTPS checks compare against "FTP", "SFTP" and "FTPS".
	 */
	static String[] protocolNames = {
		"FTP", "SFTP", "FTPS"
	};

	private FtpServer config;
	private JTextField host = new JTextField();
	private JTextField portField = new JTextField();
	private JComboBox protocolNameBox;
	private JTextField directoryField = new JTextField();
	private JStringComboBox authentication;
	private JStringComboBox securityProtocol;
	private JStringComboBox implicitSecurity;
	private JTextField connectTimeoutField = new JTextField();
	private JTextField commandTimeoutField = new JTextField();
	private JTextField dataTimeoutField = new JTextField();
	private JCheckBox activeModeBox;
	private JCheckBox keepConnectionBox;
	private JLabel keepConnectionLabel;
	private JEnvironmentPanel<ProxyServerData> proxyPanel;
	
	final static String MODE_PASSWORD = LocalizedStringRepository.get("description.password_authentication");  
	final static String MODE_CERTIFICATE = LocalizedStringRepository.get("description.certificate_authentication"); 
	/**
	 * Indexed by the authentication box's selected index, so its order must match the box's items:
	 * index 0 is MODE_PASSWORD, index 1 is MODE_CERTIFICATE.
	 */
	final static FtpServer.AuthenticationMode[] AUTH_MODE = {
		FtpServer.AuthenticationMode.FTP_USER_PASSOWRD, 
		FtpServer.AuthenticationMode.FTP_CERTIFICATE
	};
	
    
    final static String KEEP_CONNECTION = LocalizedStringRepository.get("description.keep_connection");  
    final static String KEEP_SESSION = LocalizedStringRepository.get("description.keep_session");  
	
	public FTPPanelDescriptor() {
		super("FTPPanel");
		
		String timeoutToolTip = LocalizedStringRepository.get("description.0_means_configured_default_timeout"); 
		connectTimeoutField.setToolTipText(timeoutToolTip);
		commandTimeoutField.setToolTipText(timeoutToolTip);
		dataTimeoutField.setToolTipText(timeoutToolTip);
		protocolNameBox = new JComboBox<String>(protocolNames);
		authentication = new JStringComboBox(new String[]{
			MODE_PASSWORD, MODE_CERTIFICATE
		});
		securityProtocol = new JStringComboBox(new String[]{ "SSL", "TLS"});
		implicitSecurity = new JStringComboBox(new String[] {"explicit", "implicit"});
		activeModeBox = new JCheckBox();
		keepConnectionLabel = new JLabel(KEEP_CONNECTION);
		keepConnectionBox = new JCheckBox();
		// Only these two boxes are listened to; from here on any selection change in them,
		// including ones made in code by onActivate, runs itemStateChanged.
		protocolNameBox.addItemListener(this);
		implicitSecurity.addItemListener(this);
		NumberFormat portFormat = NumberFormat.getIntegerInstance();
		portFormat.setGroupingUsed(false);
		portFormat.setMaximumIntegerDigits(5);
		
	    proxyPanel = new JEnvironmentPanel<ProxyServerData>(ProxyServerData.class);
	}
	
	
	@Override
	public void init(
		LinkedPanelDescriptor prev, 
		EnvironmentEntry entry, 
		ProcessScenario scenario)
	{
		setPrev(prev);
		// The first page of a chain has no predecessor, so the back link is only set when one
		// exists.
		if(prev != null) {
			prev.setNext(this);
		}
		config = (FtpServer) entry;
		proxyPanel.initialize(scenario, LocalizedStringRepository.get("description.not_used")); 
	}  // init
	
	
	@Override
	public Component getPanelComponent() {
		FormLayout layout = new FormLayout(
			"right:pref, 4dlu, fill:pref:grow", 
			""
		);
		// The column spec gives right-aligned labels, a gap and a growing field column, so each
		// label/component append in layout fills one row.
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		
		layout(builder);
		return builder.getPanel();
	}
	
	/**
	 * Protected so a subclass can add or reorder rows; rows appear top to bottom in append order.
	 */
	protected void layout(DefaultFormBuilder builder) {
		builder.append(LocalizedStringRepository.get("description.protocol"), protocolNameBox); 
		builder.append(LocalizedStringRepository.get("description.authentication"), authentication); 
		builder.append(LocalizedStringRepository.get("description.security_protocol"), securityProtocol); 
		builder.append(LocalizedStringRepository.get("description.security_mode"), implicitSecurity);
		builder.append(LocalizedStringRepository.get("description.active_mode"), activeModeBox); 
		builder.append(keepConnectionLabel, keepConnectionBox);
		
		builder.append(LocalizedStringRepository.get("adapter.proxy_server"), proxyPanel); 
		builder.append(LocalizedStringRepository.get("description.host/ip"), host); 
		builder.append(LocalizedStringRepository.get("description.port"), portField); 
		builder.append(LocalizedStringRepository.get("description.initial_directory"), directoryField); 
		builder.append(LocalizedStringRepository.get("description.connect_timeout"), connectTimeoutField); 
		builder.append(LocalizedStringRepository.get("description.data_timeout"), dataTimeoutField);
		builder.append(LocalizedStringRepository.get("description.command_timeout"), commandTimeoutField);  
	}

	@Override
	public String getTitle() {
		return LocalizedStringRepository.get("description.ftp-server_environment_settings");
	}
	
	public FtpServer getConfig() {
		return config;
	}
	
	/**
	 * Blank or non-numeric text yields 0, e.g. " 30 " gives 30 and "abc" gives 0; negative numbers
	 * pass through, and callers store only values above 0.
	 */
	public final int getCommandTimeout() {
		int result = 0;
		String s = commandTimeoutField.getText().trim();
		if(!s.isEmpty()) {
			try {
				result = Integer.parseInt(s);
			}
			catch(NumberFormatException e) {
			}
		}
		return result;
	}
	
	/**
	 * Parses like getCommandTimeout: blank or unparsable text gives 0.
	 */
	public final int getDataTimeout() {
		int result = 0;
		String s = dataTimeoutField.getText().trim();
		if(!s.isEmpty()) {
			try {
				result = Integer.parseInt(s);
			}
			catch(NumberFormatException e) {
			}
		}
		return result;
	}
	
	
	/**
	 * Parses like getCommandTimeout: blank or unparsable text gives 0.
	 */
	public final int getConnectTimeout() {
		int result = 0;
		String s = connectTimeoutField.getText().trim();
		if(!s.isEmpty()) {
			try {
				result = Integer.parseInt(s);
			}
			catch(NumberFormatException e) {
			}
		}
		return result;
	}
	
	public final void setPort(int port) {
		portField.setText(Integer.toString(port));
	}
	
	/**
	 * Same parsing as the timeouts: "21" gives 21, while "" or "2x1" gives 0, which callers treat
	 * as not set.
	 */
	protected final int getPort() {
		int port = 0;
		String s = portField.getText().trim();
		if(!s.isEmpty()) {
			try {
				port = Integer.parseInt(s);
			}
			catch(NumberFormatException e) {
			}
		}
		return port;
	}
	
	public String getHost() {
		return host.getText();
	}
	
	private String getProtocol() {
		return (String) protocolNameBox.getSelectedItem();
	}
	
	private String getSecurityProtocol() {
		return (String) securityProtocol.getSelectedItem();
	}
	
	private boolean isImplicitSecurityMode() {
		// Index 1 is the "implicit" item of the box.
		return implicitSecurity.getSelectedIndex() == 1;
	}
	
	@Override
	public void onActivate() {
		FtpServer config = getConfig();
		String protocolName = config.getProtocol();
		String rootDir = config.getInitialDirectory();
		protocolNameBox.setSelectedItem(protocolName);
		directoryField.setText(rootDir);
		
		switch(config.getAuthMode()) {
		case FTP_CERTIFICATE:
			authentication.setSelectedItem(MODE_CERTIFICATE);
			break;
			
		case FTP_USER_PASSOWRD:
			authentication.setSelectedItem(MODE_PASSWORD);
			break;
			
		default:
			// Keine Aktion
			break;
		}
		// Applies the protocol rules after the stored auth mode is selected, so plain FTP ends up
		// forced to password even if the entry says certificate.
		adjustAuthentification();
		activeModeBox.setSelected(config.isActiveMode());
		securityProtocol.setSelectedItem(config.getSecurityProtocol());
		implicitSecurity.setSelectedIndex(config.isImplicitSecurityMode()? 1 : 0);
		// The checkbox shows the inverse of disconnect-after-use.
		keepConnectionBox.setSelected(!config.isDisconnectAfterUse());
		host.setText(this.config.getHost());
		// Must come after the protocol and security-mode selections above, because their listener
		// resets the port field to the protocol default; written last, the stored port wins.
		setPort(this.config.getPort());
		connectTimeoutField.setText(Integer.toString(config.getConnectTimeout()));
		dataTimeoutField.setText(Integer.toString(config.getDataTimeout()));
		commandTimeoutField.setText(Integer.toString(config.getCommandTimeout()));
		
		proxyPanel.selectByReference(this.config.getProxy());
		// Runs at the end so that for SFTP the active-mode box set above is cleared and disabled.
		adjustConnectMode();
	}  // onActivate
	
	@Override
	public void onDeactivate() {
		config.setHost(getHost());
		int port = getPort();
		// A port of 0, from empty or unparsable text, leaves the entry's existing port unchanged;
		// the timeouts below follow the same rule.
		if(port > 0) {
			config.setPort(port);
		}
		// Shadows the field but refers to the same object, since getConfig returns the field.
		FtpServer config = getConfig();
		
		String protocol = getProtocol();
		config.setProtocol(protocol);
		
		// Security protocol and implicit mode are only written for FTPS; for other protocols the
		// entry keeps its previous values.
		if("FTPS".equals(protocol)) {
			config.setSecurityProtocol(getSecurityProtocol());
			config.setImplicitSecurityMode(isImplicitSecurityMode());
			
		}
		
		config.setInitialDirectory(directoryField.getText());
		// Maps the selected index through AUTH_MODE, which relies on the array and the box having
		// the same order.
		config.setAuthMode(AUTH_MODE[authentication.getSelectedIndex()]);
		config.setActiveMode(activeModeBox.isSelected());
		config.setDisconnectAfterUse(!keepConnectionBox.isSelected());
		
		
		int connectTimeout = getConnectTimeout();
		if(connectTimeout > 0) {
			config.setConnectTimeout(connectTimeout);
		}
		
		int dataTimeout = getDataTimeout();
		if(dataTimeout > 0) {
			config.setDataTimeout(dataTimeout);
		}
		
		int commandTimeout = getCommandTimeout();
		if(commandTimeout > 0) {
			config.setCommandTimeout(commandTimeout);
		}
		
		config.setProxy(proxyPanel.getSelectedReference());
		
	} // onDeactivate
	
	@Override
	public String getTaskDescription() {
		return LocalizedStringRepository.get("description.define_base_settings_for_the_ftp_server_connection");
	}

	private void adjustAuthentification() {
		// Plain FTP allows only password login here, so the choice is forced and locked; SFTP and
		// FTPS let the user pick.
		if(getProtocol().equals("FTP")) {
			authentication.setSelectedItem(MODE_PASSWORD);
			authentication.setEnabled(false);
		}
		else {
			authentication.setEnabled(true);
		}
		
		// The proxy selection is editable only for SFTP.
		proxyPanel.setEnabled(getProtocol().equals("SFTP"));
	}
	
	private void adjustConnectMode() {
		String protocol = getProtocol();
		// True for "FTP" and "FTPS", false for "SFTP"; for SFTP the active-mode box is cleared and
		// disabled, and the keep option is labelled as a session instead of a connection.
		boolean isFtp = protocol.startsWith("FTP");
		if(!isFtp) {
			activeModeBox.setSelected(false);
		}
		activeModeBox.setEnabled(isFtp);
		keepConnectionLabel.setText(isFtp? KEEP_CONNECTION : KEEP_SESSION);
		
		boolean isFTPS = "FTPS".equals(protocol);
		securityProtocol.setEnabled(isFTPS);
		implicitSecurity.setEnabled(isFTPS);
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		// Deselect events are ignored, so each change is handled once, for the newly selected
		// item.
		if(e.getStateChange() == ItemEvent.SELECTED) {
			if(e.getSource() == protocolNameBox) {
				adjustAuthentification();
				adjustConnectMode();
			}
			// Runs for both listened boxes: a protocol or security-mode change replaces whatever
			// port was typed with FtpServer.getDefaultPort for the new combination.
			setPort(FtpServer.getDefaultPort(
				getProtocol(),
				isImplicitSecurityMode())
			);
		}
	}

	@Override
	public FtpServer getEntry() {
		// A fresh object separate from the stored entry, so building it leaves the edited
		// configuration untouched; only the entry type name is taken from the stored entry.
		FtpServer result = new FtpServer("N/A", 0L);
		result.setEntryTypeName(getConfig().getEntryTypeName());
		result.setHost(getHost());
		// Same skip rules as onDeactivate: ports and timeouts of 0 or less are not set, and the
		// new object keeps whatever it was constructed with.
		int port = getPort();
		if(port > 0) {
			result.setPort(port);
		}
		int connectTimeout = getConnectTimeout();
		if(connectTimeout > 0) {
			result.setConnectTimeout(connectTimeout);
		}
		
		int dataTimeout = getDataTimeout();
		if(dataTimeout > 0) {
			result.setDataTimeout(dataTimeout);
		}
		
		int commandTimeout = getCommandTimeout();
		if(commandTimeout > 0) {
			result.setCommandTimeout(commandTimeout);
		}
		
		String protocol = getProtocol();
		result.setProtocol(protocol);
		if("FTPS".equals(protocol)) {
			result.setSecurityProtocol(getSecurityProtocol());
			result.setImplicitSecurityMode(isImplicitSecurityMode());
		}
		result.setInitialDirectory(directoryField.getText());
		result.setAuthMode(AUTH_MODE[authentication.getSelectedIndex()]);
		result.setActiveMode(activeModeBox.isSelected());
		result.setDisconnectAfterUse(!keepConnectionBox.isSelected());
		result.setProxy(proxyPanel.getSelectedReference());
		return result;
	}
	
	@Override
	public boolean areCredentialsRequired() {
		return true;
	}
}  // class FTPPanelDescriptor
