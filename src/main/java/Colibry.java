/*
 * A MIDlet that runs a Jabber client over an HTTP gateway. startApp restores saved settings and
 * account data from ChatLog and builds the roster, chat box and login form. connect then reads the
 * credentials, saves them, and calls openStream, which creates an HttpXmppConnection with this
 * object as listener and queues the stream header. Incoming stanzas arrive through handlePacket,
 * which sends iq results, errors, roster and vCard replies, chat messages and presences to the
 * roster and to alerts. commandAction routes every command from every screen. Session and UI state
 * lives in static fields shared by these paths, and the loggedIn, loginInProgress and connected
 * flags steer the login path.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * One instance is the command listener for every screen it builds and the listener for the
 * connection. The public static fields (display, roster, connection, packetFactory,
 * currentContact, sound, messageCount) are the ones other classes can reach.
 */
public class Colibry extends MIDlet implements CommandListener,
		ConnectionListener {
	// static
	public static int messageCount = 0;

	/** list commands **/
	private static Command logoutCommand;

	private static Command settingsCommand;

	private static Command aboutCommand;

	private static Command exitCommand;

	private static Command loginCommand;

	private static Command contactsCommand;

	private static Command historyCommand;

	private static Command reAuthorizeCommand;

	private static Command statusCommand;

	private static Command setStatusCommand;

	private static Form loginForm;

	private static TextField userField;

	private static TextField serverField;

	private static TextField passField;

	private static TextField gateField;

	private static ChoiceGroup savePasswordGroup;

	private static ChoiceGroup autoLoginGroup;

	private static ChoiceGroup methodGroup;

	private static ChoiceGroup soundGroup;

	private static ChoiceGroup vibraGroup;

	private static ChoiceGroup czGroup;

	private static Command loginFormCommand;

	private static Command cancelLoginCommand;

	public static RosterList roster;

	private static Command infoCommand;

	private static Command addContactCommand;

	private static Command editContactCommand;

	private static Command deleteContactCommand;

	private static Command updateCommand;

	private static TextBox chatBox;

	private static Command sendCommand;

	private static Command cancelChatCommand;

	private static Form settingsForm;

	private static TextField portField;

	private static ChoiceGroup viewGroup;

	private static ChoiceGroup contentGroup;

	private static Command saveSettingsCommand;

	private static Command cancelSettingsCommand;

	private static List contactTypeList;

	private static List statusList;

	private static ContactForm contactForm;

	private static TextScreen subscriptionAlert;

	private static ChatForm chatForm;

	private static Command yesCommand;

	private static Command cancelSubscriptionCommand;

	public static Display display;

	private static boolean loggedIn = false;

	/**
	 * Index chosen in contentGroup, where 0 is "No" and 1 is "Yes". It is also used as that
	 * group's selected index, so it must stay 0 or 1. openStream passes useContentLength > 0 to
	 * the connection.
	 */
	private static int useContentLength = 0; // no content

	private static Contact myJid;

	public static HttpXmppConnection connection;

	public static PacketFactory packetFactory;

	private static Displayable previousScreen;

	private static String login;

	private static String password;

	private static String server;

	private static String gate;

	/**
	 * Reset to 5222 on every fresh start before saved settings are read. It is edited through a
	 * numeric field that takes at most four digits.
	 */
	private static int port = 5222; // def. port

	private static boolean connected = false;

	/**
	 * Set by connect just before openStream, and cleared on login success or when the stream fails
	 * to open. While it is true, an iq error does not clear connected.
	 */
	private static boolean loginInProgress = false;

	public static Contact currentContact = null;

	/**
	 * Sender of the latest subscribe presence. The Yes handler reads it, so a second request
	 * before the user answers replaces the first.
	 */
	private static String subscriptionJid = null;

	/**
	 * When true, connect uses the saved login, password, server and gate instead of reading the
	 * form. showLoginForm then shows the form with no fields or commands.
	 */
	private boolean autoLogin;

	/**
	 * Index in methodGroup. On save, values 0 and 1 overwrite server and gate with fixed presets,
	 * and 2 keeps what the user typed. openStream also passes it to the connection.
	 */
	private int method = 0;

	/**
	 * 0 or 1, equal to soundGroup's index ("No", "Yes"). Any value above 0 turns on the sound in
	 * Notifier.
	 */
	public static int sound = 0;

	private int limit100 = 0;

	private boolean vibra;

	/**
	 * When true, text from or to contacts whose service type is 1 goes through CzConverter:
	 * convertIncoming for vCards and messages, convertOutgoing for sent text.
	 */
	private boolean czToRu;

	private static Command addTypeCommand;

	private static Command cancelListCommand;

	/**
	 * Creates every shared command once. commandAction matches commands by reference, so each
	 * handler fires only for the exact object made here. The three "Cancel" commands are separate
	 * objects with separate handlers.
	 */
	public Colibry() {
		display = Display.getDisplay(this);

		loginCommand = new Command("Login", Command.OK, 1);
		loginFormCommand = new Command("Login", Command.OK, 1);
		cancelLoginCommand = new Command("Cancel", Command.CANCEL, 2);
		settingsCommand = new Command("Settings", Command.SCREEN, 50);
		logoutCommand = new Command("Logout", Command.SCREEN, 60);
		exitCommand = new Command("Exit", Command.SCREEN, 99);
		aboutCommand = new Command("About", Command.HELP, 98);
		contactsCommand = new Command("Contacts", Command.SCREEN, 3);
		historyCommand = new Command("History", Command.OK, 10);
		infoCommand = new Command("Info", Command.SCREEN, 3);
		statusCommand = new Command("Status", Command.SCREEN, 55);
		reAuthorizeCommand = new Command("ReAutorize", Command.SCREEN, 56);
		addContactCommand = new Command("Add contact", Command.SCREEN, 4);
		editContactCommand = new Command("Edit contact", Command.SCREEN, 5);
		deleteContactCommand = new Command("Delete contact", Command.SCREEN, 6);
		updateCommand = new Command("Update", Command.SCREEN, 10);
		sendCommand = new Command("Send", Command.OK, 2);
		cancelChatCommand = new Command("Cancel", Command.CANCEL, 3);
		yesCommand = new Command("Yes", Command.OK, 1);
		cancelSubscriptionCommand = new Command("Cancel", Command.CANCEL, 2);
		addTypeCommand = new Command("Add", Command.OK, 1);
		cancelListCommand = new Command("Cancel", Command.CANCEL, 2);
		setStatusCommand = new Command("Set", Command.SCREEN, 1);
		packetFactory = new PacketFactory();
	}

	/**
	 * Also runs when the MIDlet resumes after pauseApp. Unless a connection is running, it
	 * rebuilds the roster, chat box and login fields from storage each time.
	 */
	public void startApp() {
		// resumed while connected: the session, its roster and chat form go on as they are
		if (connection != null && connection.isRunning()) {
			return;
		}
		int defMode = 0;
		port = 5222; // default port
		boolean viewAll = true;
		Hashtable htb;
		try {
			// Every key is cast and unboxed without a null check. A missing key throws, the empty
			// catch swallows it, and the fields read before it keep their loaded values. For
			// example, if "viewAll" is absent, sound and Len are loaded, but port stays 5222 and
			// autoLogin keeps its prior value.
			htb = ChatLog.loadSettings();
			Thread.sleep(10L);
			if (htb != null && !htb.isEmpty()) {
				// Settings
				sound = ((Integer) htb.get("Sound")).intValue();
				useContentLength = ((Integer) htb.get("Len")).intValue();
				viewAll = ((Boolean) htb.get("viewAll")).booleanValue();
				port = ((Integer) htb.get("serverPort")).intValue();
				autoLogin = ((Boolean) htb.get("AutoLogin")).booleanValue();
				vibra = ((Boolean) htb.get("Vibra")).booleanValue();
				method = ((Integer) htb.get("Method")).intValue();
				limit100 = ((Integer) htb.get("c100")).intValue();
				czToRu = ((Boolean) htb.get("cz")).booleanValue();

			}
			htb = null;
		} catch (Exception e) {
		}

		try {
			htb = ChatLog.loadAccount();
			if (htb != null && !htb.isEmpty()) {
				// username and server
				login = (String) htb.get("login");
				password = (String) htb.get("pass");
				server = (String) htb.get("server");
				gate = (String) htb.get("proxy");
			}
			htb = null;
		} catch (Exception e) {
		}
		// A server or gate shorter than four characters, including an empty one, falls back to the
		// built-in default. connect applies the same rule.
		if (server == null || server.length() < 4)
			server = "jabber.ru";
		if (gate == null || gate.length() < 4)
			gate = "http://httppoll.jabber.ru";

		// A new roster is built on every fresh start, with mode 0 and the show-offline choice from
		// settings (true when none was saved).
		roster = new RosterList("O_(0/0)Offline");
		roster.setMode(defMode);
		roster.setShowOffline(viewAll);
		roster.addCommand(infoCommand);
		roster.addCommand(addContactCommand);
		roster.addCommand(reAuthorizeCommand);
		roster.addCommand(statusCommand);
		roster.addCommand(editContactCommand);
		roster.addCommand(deleteContactCommand);
		roster.addCommand(updateCommand);
		roster.addCommand(settingsCommand);
		roster.addCommand(logoutCommand);
		roster.addCommand(historyCommand);
		roster.addCommand(aboutCommand);
		roster.addCommand(exitCommand);
		roster.setCommandListener(this);

		// One reusable compose box, capped at 1024 characters, always sends to currentContact.
		chatBox = new TextBox("", "", 1024, TextField.ANY);
		chatBox.addCommand(sendCommand);
		chatBox.addCommand(cancelChatCommand);
		chatBox.setCommandListener(this);

		chatForm = new ChatForm();

		// Fields are prefilled from the saved account and stay empty when nothing was loaded.
		userField = new TextField("User *", login, 32, TextField.ANY);
		passField = new TextField("Pass *", password, 32,
				TextField.PASSWORD);
		serverField = new TextField("Server", server, 32, TextField.ANY);
		gateField = new TextField("Gate\n(look settings):", gate, 64,
				TextField.ANY);
		// Auto login needs the flag and a non-empty saved login and password. Otherwise autoLogin
		// is forced to false, so the form shows its fields and connect reads them.
		if (autoLogin && login != null && password != null && login.length() > 0
				&& password.length() > 0) {
			showLoginForm();
			connect();
		} else {
			autoLogin = false;
			showLoginForm();
		}
	}

	/**
	 * Removes all items first, so repeated calls never duplicate fields. Under MIDP, adding a
	 * command already present has no effect, so re-adding them on each call is harmless. In auto
	 * mode the form stays empty, apart from the progress lines that connect and login append.
	 */
	private synchronized void showLoginForm() {
		if (loginForm == null) {
			loginForm = new Form("Colibry IM HT 2.2");

		}
		while (loginForm.size() > 0)
			loginForm.delete(0);
		if (!autoLogin) {
			if (savePasswordGroup == null) {
				// Built on the first non-auto display. Index 0 is "yes", which connect reads as
				// the save-password choice.
				savePasswordGroup = new ChoiceGroup("Save password?",
						Choice.EXCLUSIVE);
				savePasswordGroup.append("yes", null);
				savePasswordGroup.append("no", null);
			}
			loginForm.addCommand(loginFormCommand);
			loginForm.addCommand(settingsCommand);
			loginForm.addCommand(aboutCommand);
			loginForm.addCommand(historyCommand);
			loginForm.addCommand(exitCommand);
			loginForm.setCommandListener(this);
			loginForm.append(userField);
			loginForm.append(passField);
			loginForm.append(serverField);
			loginForm.append(gateField);
			loginForm.append(savePasswordGroup);
		}
		display.setCurrent(loginForm);
	}

	/**
	 * Sends a presence built with status index 1, the "Away" entry in statusList order, and sets
	 * the roster title to match. Failures are only printed.
	 */
	public void pauseApp() {
		try {
			if (connection != null) {
				connection.sendStanza(packetFactory.createPresence(1));
			}
			roster.updateTitle("Away");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only closes the stream. The static fields are left as they are.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			if (connection != null) {
				connection.sendStreamClose();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When not connected, it sends an AuthPacket with the same resource used to build myJid.
	 * Otherwise it sends a registration request for the current server.
	 */
	public void login() {
		try {
			if (!connected) {
				loginForm.append("Login ...\n");
				AuthPacket ap = new AuthPacket(login, password,
						"JavaPhone4");
				connection.sendStanza(ap);
			} else {
				connection.sendStanza(packetFactory.createRegisterRequest(server));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order matters: announce presence, then clear the roster, so the reply to the roster
	 * request merges into an empty list. The pending mark stays on the displayed roster until the
	 * list arrives or the stream drops.
	 */
	public void onLoginSuccess() {
		try {
			if (!connected) {
				loggedIn = true;
				loginInProgress = false;
				// send online presence
				connection.sendStanza(new Presence());
				// clear roster and request it
				roster.clearRoster();
				connection.sendStanza(packetFactory.createRosterRequest());
				// set pending mark and display roster while waiting for
				// it
				roster.setPending(true);
				display.setCurrent(roster);
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches by packet class. Any exception is caught and printed, so a malformed stanza never
	 * propagates to the caller.
	 */
	public void handlePacket(Packet packet) {
		try {
			if (packet instanceof IqPacket) {
				IqPacket iq = (IqPacket) packet;
				Vector iqChildren = iq.getChildren();
				String iqType = packet.getAttribute("type");
				String iqId = packet.getAttribute("id");
				//
				if (iqType != null && iqType.equals("result")
						&& !loggedIn
						&& iqId.equals("1000")) {
					// authentication result
					onLoginSuccess();
				} else if (iqType != null && iqType.equals("error")) {
					// errors
					if (!loginInProgress && connected)
						connected = false;
					Alert alertError = new Alert("Error", packetFactory
							.extractError(iq), null,
							AlertType.ERROR);
					alertError.setTimeout(Alert.FOREVER);
					display.setCurrent(alertError);
				} else if (iqChildren != null) {
					int childrenCount = iqChildren.size();
					// non-error iq packet
					for (int i = 0; i < childrenCount; i++) {
						Packet child = (Packet) iqChildren.elementAt(i);
						String n = child.getTagName();
						if (n.equals("query")) {
							String xmlns = child.getAttribute("xmlns");
							if (xmlns != null
									&& xmlns.equals("jabber:iq:roster")) {

								// roster
								roster
										.mergeRoster(packetFactory
												.parseRosterItems(iq));
								roster.rebuildList();
								System.gc();
							}
						} else if (n.equals("vcard")) {
							StringBuffer buf = new StringBuffer("");
							Hashtable htb;
							try {
								// Builds "JID: x\nNick: y\n" followed by the "other" text. A
								// missing "JID" or "other" entry throws inside toString, and the
								// empty catch drops the reply with no alert. A Nick, when present
								// and its JID is in the list, also renames that roster row.
								htb = packetFactory.parseVCard(iq);
								synchronized (htb) {
									buf.append("JID: ");
									buf.append((htb
											.get("JID"))
											.toString());
									buf.append('\n');
									buf.append("Nick: ");
									if (htb.get("Nick") != null)
										buf.append((htb.get("Nick")).toString());
									buf.append('\n');
									buf
											.append((htb
													.get("other"))
													.toString());
									Contact c = roster.findItem((htb.get("JID")).toString());
									String result = "";
									if (c.getServiceType() == 1 && czToRu ) {
										result = CzConverter.convertIncoming(buf.toString());
									} else {
										result = buf.toString();
									}
									Alert alertInfo = new Alert("Info", result, null, null);
									alertInfo.setTimeout(Alert.FOREVER);
									int indx = roster.indexOfJid((htb.get("JID")).toString());
									if( htb.get("Nick") != null &&  indx != -1 ) {
										roster.setItemName(indx, (htb.get("Nick")).toString());
									}
									display.setCurrent(alertInfo);

									System.gc();
								}
							} catch (Exception e) {

							}
						}
					}
					// end for()
					return;
				}
			} else if (packet instanceof MessagePacket) {
				MessagePacket message = (MessagePacket) packet;
				String msgType = message.getAttribute("type");
				// An undeliverable message is reported in an alert titled with this client's own
				// bare JID.
				if (msgType != null && msgType.equals("error")) {
					// undeliverable
					Alert alertError = new Alert(myJid.getBareJid(),
							"Undelivered: "
									+ packetFactory
											.extractError(message),
							null, null);
					alertError.setTimeout(Alert.FOREVER);
					display.setCurrent(alertError);
				} else {
					// The sender is resolved through the roster. Server senders get their text in
					// an alert instead of being queued.
					Contact c = roster.findItem(message
							.getAttribute("from"));
					if (!c.isServer()) {
						// deliver to roster
						if (Colibry.currentContact != null &&
								Colibry.currentContact.getJid().equals(c.getJid()) ) {
							chatForm.showNextCommand();
						}
						// Notification happens before the message is queued, so it still fires if
						// queueing then fails and is silently dropped.
						new Notifier()
								.alert(
										vibra,
										(Colibry.sound > 0),
										true);
						try {

							// The body, converted only for service type 1 when czToRu is set,
							// becomes a pending item on the contact. The row is then refreshed and
							// messageCount is incremented.
							roster.setMessageMark(true);
							String result = "";
							if (c.getServiceType() == 1 && czToRu ) {
								result = CzConverter.convertIncoming(message.getBody());
							} else {
								result = message.getBody();
							}
							c.addPendingItem(result);
							roster.updateContact(c);
							messageCount++;
						} catch (Exception e1) {
						}
					} else {
						Alert alertError = new Alert(c.getJid(),
								message.getBody(), null, null);
						alertError.setTimeout(Alert.FOREVER);
						display.setCurrent(alertError);
					}
				}
			} else if (packet instanceof Presence) {
				Presence presence = (Presence) packet;
				// deliver status update to roster
				roster.handlePresence(presence);
				if (presence.getAttribute("type") != null) {
					if (presence.getAttribute("type")
							.equals("subscribe")) {
						subscriptionJid = presence
								.getAttribute("from");
						if (subscriptionJid != null
								&& !Contact
										.isServerName(subscriptionJid)) {
							// Each subscribe request from a non-server JID gets a new TextScreen.
							// Its Yes and Cancel commands are answered in commandAction.
							subscriptionAlert = new TextScreen();
							subscriptionAlert.addCommand(yesCommand);
							subscriptionAlert
									.addCommand(cancelSubscriptionCommand);
							subscriptionAlert.setCommandListener(this);
							subscriptionAlert
									.setTitle("Subscription request");
							subscriptionAlert
									.setText("Do you authorize "
											+ subscriptionJid
											+ " to insert you in his contact list?");
							display.setCurrent(subscriptionAlert);
						}
					} else if (presence.getAttribute("type")
							.equals("unsubscribe")) {
						// An unsubscribe is acknowledged automatically with an unsubscribed
						// stanza, without asking the user.
						connection
								.sendStanza(packetFactory.createUnsubscribed(presence
										.getAttribute("from")));
					}
				}
				System.gc();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/** ConnectionListener interface **/
	public void onDisconnected(Exception exception) {
		// Clearing loggedIn lets a later iq result with id "1000" count as a new login. The
		// connection field itself is kept.
		loggedIn = false;
		roster.setPending(false);
		if (exception != null) {
			exception.printStackTrace();
		}
	}

	public void connect() {
		try {
			boolean savePassword = true;
			if (!autoLogin) {
				login = userField.getString();
				password = passField.getString();
				server = serverField.getString();
				gate = gateField.getString();
				savePassword = savePasswordGroup.isSelected(0);
			}
			if (login != null && password != null && login.length() > 0
					&& password.length() > 0) {
				if (server == null || server.length() < 4)
					server = "jabber.ru";
				if (gate == null || gate.length() < 4)
					gate = "http://httppoll.jabber.ru";

				// create jid
				myJid = new Contact(login + '@' + server + '/'
						+ "JavaPhone4");
				// save data
				try {
					// The account is saved before connecting. A storage failure is ignored and the
					// connection attempt still proceeds.
					ChatLog.saveAccount(login, server, password, gate,
							savePassword);
					Thread.sleep(10);
				} catch (Exception e) {
				}
				// create new stream
				while (loginForm.size() > 0)
					loginForm.delete(0);
				// Set before openStream, so an error iq during login leaves connected unchanged.
				loginInProgress = true;
				loginForm.append("Connecting to " + server + " ...\n");
				openStream();
			} else {
				// With an empty login or password, nothing is sent and the login form stays
				// beneath the alert.
				Alert alertError = new Alert("Error",
						"Insert username and password!", null,
						AlertType.ERROR);
				display.setCurrent(alertError);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * A single handler serves every screen. List selection is told apart by its source
	 * displayable, and every other command by identity. Any uncaught exception is shown in an
	 * "Exception" alert.
	 */
	public void commandAction(Command c, Displayable d) {
		try {
			if (c == List.SELECT_COMMAND) {
				if (d == roster) {
					currentContact = roster.getSelectedItem();
					if (currentContact == null) {
						return;
					}
					// A contact with pending messages opens in the chat form so they can be read.
					// Otherwise the compose box opens, and the roster is remembered as the screen
					// to return to.
					if ( currentContact.pendingCount() > 0 ) {
						chatForm.showItem(currentContact);
					} else {
						String title = currentContact.getDisplayName();
						chatBox.setTitle(title);
						previousScreen = d;
						display.setCurrent(chatBox);
					}
				} else if (d == contactTypeList) {
					// The selected index (0 Jabber, 1 ICQ, 2 Yahoo!, 3 MSN, 4 AIM) and the current
					// server configure the new contact form.
					contactForm = new ContactForm(
							contactTypeList
									.getSelectedIndex(), server);
					display.setCurrent(contactForm);
				} else if (d == statusList) {
					// Returns to the previous screen first, then sends the presence for the chosen
					// index (0 Online through 4 Invisible) and retitles the roster. Dropping the
					// list makes the next status command rebuild it; setStatusCommand does the
					// same.
					display.setCurrent(previousScreen);
					try {
						connection.sendStanza(packetFactory.createPresence(statusList.getSelectedIndex()));
						
						roster.updateTitle(statusList.getString(statusList.getSelectedIndex()));
					} catch (Exception e ) {
					}
					statusList = null;
					System.gc();
				}
			} else if (c == historyCommand) {
				// The history screen is rebuilt from ChatLog on every request.
				display.setCurrent(new ClearableForm("Histrory",
						ChatLog.readHistory()));
			} else if (c == cancelChatCommand) {
				chatBox.setString("");
				if (previousScreen == null) {
					display.setCurrent(roster);
				} else {
					display.setCurrent(previousScreen);
				}
				System.gc();
			} else if (c == sendCommand) {
				// Sending needs currentContact, set by an earlier roster selection, and a
				// non-empty message and JID. An empty message just clears the box. Every outgoing
				// text goes through CzConverter.encode; convertOutgoing is applied first only for
				// service type 1 with czToRu set.
				String message = chatBox.getString();
				String to = currentContact.getJid();
				if (message != null && to != null && message.length() > 0
						&& to.length() > 0) {
					if (previousScreen == null) {
						display.setCurrent(roster);
					} else {
						display.setCurrent(previousScreen);
					}
					String result = "";
					if (currentContact.getServiceType() == 1 && czToRu) {
					    result = CzConverter.convertOutgoing(message);	
					} else {
						result = message;
					}
					result = CzConverter.encode(result);
					// a failure is shown by the alert below, and the text stays in the chat box
					connection.sendStanza(new MessagePacket(to, result));
				}
				chatBox.setString("");
				System.gc();
			} else if (c == contactsCommand) {
				display.setCurrent(roster);
			} else if (c == infoCommand) {
				// Requests the vCard for the selected bare JID. The reply is shown later by
				// handlePacket. A null selection fails inside the inner try and is ignored.
				currentContact = roster.getSelectedItem();
				try {
					connection.sendStanza(packetFactory.createVCardRequest(currentContact.getBareJid()));
				} catch (Exception exception) {
				}
			} else if (c == loginFormCommand) {
				connect();
			} else if (c == updateCommand) {
				roster.rebuildList();
				System.gc();
			} else if (c == settingsCommand) {
				// The form is built lazily from current values and discarded on save or cancel, so
				// each opening shows the latest state. Index meanings differ per group: view 0 is
				// all, content 0 is no, auto login 0 is yes, sound 0 is no, vibra 0 is yes, CZ 0
				// is yes.
				previousScreen = d;
				if (settingsForm == null) {
					// Settings form
					settingsForm = new Form("Settings");
					viewGroup = new ChoiceGroup("View",
							Choice.EXCLUSIVE);
					viewGroup.append("All contacts", null);
					viewGroup.append("Online contacts", null);
					if (roster.isShowOffline()) {
						viewGroup.setSelectedIndex(0, true);
					} else {
						viewGroup.setSelectedIndex(1, true);
					}

					contentGroup = new ChoiceGroup("Use content:",
							Choice.EXCLUSIVE);
					contentGroup.append("No", null);
					contentGroup.append("Yes", null);
					contentGroup.setSelectedIndex(
							useContentLength, true);
					// Setting Auto Login

					autoLoginGroup = new ChoiceGroup("Auto Login?",
							Choice.EXCLUSIVE);
					autoLoginGroup.append("Yes", null);
					autoLoginGroup.append("No", null);
					if (autoLogin) {
						autoLoginGroup.setSelectedIndex(0,
								true);
					} else {
						autoLoginGroup.setSelectedIndex(1,
								true);
					}
					// Sound
					soundGroup = new ChoiceGroup("Sound:",
							Choice.EXCLUSIVE);
					soundGroup.append("No", null);
					soundGroup.append("Yes", null);
					soundGroup.setSelectedIndex(
							Colibry.sound, true);
					// Vibra
					vibraGroup = new ChoiceGroup("Using Vibra:",
							Choice.EXCLUSIVE);
					vibraGroup.append("Yes", null);
					vibraGroup.append("No", null);
					if (vibra) {
						vibraGroup.setSelectedIndex(0,
								true);
					} else {
						vibraGroup.setSelectedIndex(1,
								true);
					}
					// CZ->RU
					czGroup = new ChoiceGroup("ICQ CZ->RU:",
							Choice.EXCLUSIVE);
					czGroup.append("Yes", null);
					czGroup.append("No", null);
					if (czToRu) {
						czGroup.setSelectedIndex(0,
								true);
					} else {
						czGroup.setSelectedIndex(1,
								true);
					}
					// Method
					methodGroup = new ChoiceGroup("Method:",
							Choice.EXCLUSIVE);
					methodGroup.append("jabber.ru", null);
					methodGroup.append("cmessenger", null);
					methodGroup.append("jep-0025", null);
					methodGroup.setSelectedIndex(method,
							true);
					// Server port
					portField = new TextField("Server Port:",
							new Integer(port).toString(), 4,
							TextField.NUMERIC);

					settingsForm.append(viewGroup);
					settingsForm.append(contentGroup);
					settingsForm.append(autoLoginGroup);
					settingsForm.append(methodGroup);
					settingsForm.append(czGroup);
					settingsForm.append(portField);
					settingsForm.append(soundGroup);
					settingsForm.append(vibraGroup);

					saveSettingsCommand = new Command("Save",
							Command.OK, 1);
					cancelSettingsCommand = new Command("Cancel",
							Command.CANCEL, 2);
					settingsForm.addCommand(saveSettingsCommand);
					settingsForm.addCommand(cancelSettingsCommand);
					settingsForm.setCommandListener(this);
				}
				display.setCurrent(settingsForm);
			} else if (c == saveSettingsCommand) {
				// Writes exactly the nine keys that startApp reads back, so the key names must
				// stay in sync. An empty port field makes parseInt throw after view, auto login
				// and content have already changed in memory, and nothing is saved.
				Hashtable htb = new Hashtable();
				boolean viewAll = viewGroup.getSelectedIndex() == 0;
				autoLogin = autoLoginGroup.isSelected(0);
				roster.setShowOffline(viewAll);
				useContentLength = contentGroup
						.getSelectedIndex();
				port = Integer.parseInt(portField
						.getString());
				method = methodGroup.getSelectedIndex();
				// sound
				Colibry.sound = soundGroup.getSelectedIndex();
				vibra = vibraGroup.getSelectedIndex() == 0;
				czToRu = czGroup.getSelectedIndex() == 0;
				htb.put("Sound", new Integer(Colibry.sound));
				htb.put("Len", new Integer(useContentLength));
				htb.put("viewAll", new Boolean(viewAll));
				htb.put("serverPort", new Integer(port));
				htb.put("AutoLogin", new Boolean(autoLogin));
				htb.put("Vibra", new Boolean(vibra));
				htb.put("Method", new Integer(method));
				htb.put("c100", new Integer(limit100));
				htb.put("cz", new Boolean(czToRu));
				ChatLog.saveSettings(htb);
				roster.rebuildList();
				settingsForm = null;
				// Methods 0 and 1 overwrite server and gate, and the login form fields, with fixed
				// presets. Method 2 keeps what the user entered.
				if (method == 0) {
					gate = "http://httppoll.jabber.ru/";
					server = "jabber.ru";
					serverField.setString(server);
					gateField.setString(gate);
				}
				if (method == 1) {
					gate = "http://cmessenger.cleverlance.com/streamtest/Jabber";
					server = "cmessenger.cleverlance.com";
					serverField.setString(server);
					gateField.setString(gate);
				}

				System.gc();
				display.setCurrent(previousScreen);
			} else if (c == cancelSettingsCommand) {
				settingsForm = null;
				System.gc();
				display.setCurrent(previousScreen);
			} else if (c == addContactCommand) {
				previousScreen = d;
				// The type list is built once and reused until cancelListCommand discards it.
				// Either selecting an entry or Add opens a contact form for that type.
				if (contactTypeList == null) {
					contactTypeList = new List("Choose contact type",
							Choice.IMPLICIT);
					contactTypeList.append("Jabber", null);
					contactTypeList.append("ICQ", null);
					contactTypeList.append("Yahoo!", null);
					contactTypeList.append("MSN", null);
					contactTypeList.append("AIM", null);
					contactTypeList.addCommand(addTypeCommand);
					contactTypeList.addCommand(cancelListCommand);
					contactTypeList.setCommandListener(this);
				}
				display.setCurrent(contactTypeList);
			} else if (c == editContactCommand) {
				previousScreen = d;
				Contact item = roster.getSelectedItem();
				contactForm = new ContactForm(item);
				display.setCurrent(contactForm);
			} else if (c == deleteContactCommand) {
				// Sends roster removal, then unsubscribe. The list itself is not edited here.
				String jid = roster.getSelectedJid();
				if (jid != null) {
					connection.sendStanza(packetFactory
							.createRosterRemove(jid));
					connection.sendStanza(packetFactory
							.createUnsubscribe(jid));
				}else {
					Alert alertError = new Alert(
								"Error",
								"Cann't delete!",
								null,
								AlertType.ERROR);
						display.setCurrent(alertError);
				}

			} else if (c == addTypeCommand) {
				contactForm = new ContactForm(contactTypeList
						.getSelectedIndex(), server);
				display.setCurrent(contactForm);
			} else if (c == cancelListCommand) {
				// Shared by the type list and the status list. It discards the type list and
				// contact form, but statusList stays and is reused next time.
				contactForm = null;
				contactTypeList = null;
				if (previousScreen != null) {
					display.setCurrent(previousScreen);
				} else {
					display.setCurrent(roster);
				}
			} else if (c == yesCommand) {
				// Always grants the request with subscribed. It also asks for the reverse
				// subscription when the roster shows none to that JID.
				subscriptionAlert.goBack();
				subscriptionAlert = null;
				try {
					connection.sendStanza(packetFactory.createSubscribed(subscriptionJid));
					if (!roster.isSubscribedTo(subscriptionJid)) {
						connection.sendStanza(packetFactory.createSubscribe(subscriptionJid));
					}
				} catch (Exception e) {
				}
				System.gc();
			} else if (c == cancelSubscriptionCommand) {
				subscriptionAlert.goBack();
				subscriptionAlert = null;
				System.gc();
			} else if (c == logoutCommand) {
				// Sends unavailable presence, then closes the stream. The screen is not changed
				// here.
				try {
					connection.sendStanza(packetFactory
							.createUnavailablePresence());
					connection.sendStreamClose();
				} catch (Exception e) {
				}
			} else if (c == statusCommand)
			{
				previousScreen = d;
				if (statusList == null) {
					statusList = new List("Choose status",
							Choice.IMPLICIT);
					statusList.append("Online", null);
					statusList.append("Away", null);
					statusList.append("NA", null);
					statusList.append("DND", null);
					statusList.append("Invisible", null);
					statusList.addCommand(setStatusCommand);
					statusList.addCommand(cancelListCommand);
					statusList.setCommandListener(this);
				}
				display.setCurrent(statusList);
			} else if (c == setStatusCommand) {
				display.setCurrent(previousScreen);
				try {
					connection.sendStanza(packetFactory.createPresence(statusList.getSelectedIndex()));
					roster.updateTitle(statusList.getString(statusList.getSelectedIndex()));
				} catch (Exception e ) {
				}
				statusList = null;
				System.gc();
			} else if (c == reAuthorizeCommand)
			{
				Contact item = roster.getSelectedItem();
				if (item == null) {
					return;
				}
				try {
					connection.sendStanza(packetFactory.createSubscribe(item.getBareJid()));
				} catch (Exception exception) {
				}
			} else if (c == aboutCommand) {
				Alert alertAbout = new Alert(
						"Colibry IM HT 2.2",
						"Design for Mobile Phone Copyright (c) 2003, Sample Works inc.\n www.sampleworks.example\n UTF-8 supported",
						null, AlertType.INFO);
				alertAbout.setTimeout(Alert.FOREVER);
				display.setCurrent(alertAbout);
			} else if (c == exitCommand)
			// Exit
			{
				try {
					// Exit is refused while the connection runs, so the user must log out first.
					// Otherwise the session fields are cleared and the MIDlet ends.
					if (connection != null && connection.isRunning()) {
						Alert alertError = new Alert(
								"Error",
								"Connection must be closed by Logout!",
								null,
								AlertType.ERROR);
						display.setCurrent(alertError);
					} else {
						loggedIn = false;
						connection = null;

						if (roster != null) {
							roster.setPending(false);
						}
						this.destroyApp(false);
						notifyDestroyed();
					}
				} catch (Exception exception) {
					this.destroyApp(false);
				}
			}
		} catch (Exception e) {
			Alert alertError = new Alert(
					"Exception",
					e.toString(),
					null,
					AlertType.ERROR);
			display.setCurrent(alertError);
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new connection for every attempt. The listener is set and the stream header queued
	 * before start, so the header is already waiting when the connection starts and no callback is
	 * missed. On failure, every flag is reset and autoLogin is turned off, so the form shows its
	 * fields again beneath the error alert.
	 */
	private synchronized void openStream() {
		try {
			connection = new HttpXmppConnection(server, gate, useContentLength > 0, method);
			// start stream
			StringBuffer buffer = new StringBuffer();
			buffer.append("<stream:stream to=\"");
			buffer.append(server);
			buffer
					.append("\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\">");
			connection.setListener(this);
			connection.queueText(buffer.toString());
			connection.start();
			System.gc();
		} catch (Exception e) {
			connected = false;
			loginInProgress = false;
			loggedIn = false;
			connection = null;
			autoLogin = false;
			showLoginForm();
			Alert alertError = new Alert("Error",
					"Connection failed! Retry later.", null,
					AlertType.ERROR);
			display.setCurrent(alertError);
			e.printStackTrace();
		}
	}
}
