import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A 'small' module that shows the main menu screen. <br>
 * <br> 
 * Examples of how these methods are called in the 'main' midlet class for the game:<br> 
 * MobileRated.mr_startApp(this); (startApp or start the MIDlet) <br>
 * MobileRated.mr_destroyApp(unconditional); (destroyApp or stop the MIDlet) <br> 
 */
public final class MobileRated implements CommandListener, Runnable {

	//---------------------------------------------------------------------------|
	// Variables                                                                 |
	//---------------------------------------------------------------------------|

	private static final String MOBILE_RATED = "MobileRated";
	/**
	 * Record store holding one record: a boolean for whether the run ended normally, then the kuid
	 * and the last "from" email as UTF strings. saveRecordStore and readRecordStore must keep this
	 * field order.
	 */
	private final static String RECORD_STORE_NAME = "kal_mr2";
	private final static String SERVER = "http://www.gamedir.example";
	
	public static final Command CMD_OK = new Command("OK", Command.OK, 0);
	public static final Command CMD_CANCEL = new Command("Cancel", Command.CANCEL, 1);
	
	private static final String RATE_CHOICE = "Rate It [link]";
	private static final String TELL_A_FRIEND_CHOICE = "Tell-A-Friend";
    private static final String GAMES_CHOICE = "More Free Games";
    private static final String OTHER_CHOICE = "Cool Stuff [link]";
    private static final String CHECK_FOR_LATEST_CHOICE = "Latest Version? [link]";
    private static final String CONTINUE_CHOICE = "Play Game";
    private static final String EXIT_CHOICE = "Exit";
    /**
     * Order matters: commandAction maps the selected index back into this same array.
     */
    private static final String[] START_MAIN_MENU_CHOICES = {
    	CONTINUE_CHOICE,
    	RATE_CHOICE,
    	TELL_A_FRIEND_CHOICE, 
    	GAMES_CHOICE, 
    	OTHER_CHOICE, 
    	CHECK_FOR_LATEST_CHOICE, 
    	EXIT_CHOICE};
    /**
     * The exit-time menu puts Exit first and drops Play Game. It is indexed the same way as the
     * start menu.
     */
    private static final String[] END_MAIN_MENU_CHOICES = {
    	EXIT_CHOICE,
        RATE_CHOICE,
    	TELL_A_FRIEND_CHOICE, 
    	GAMES_CHOICE, 
    	OTHER_CHOICE, 
    	CHECK_FOR_LATEST_CHOICE};
    
    private static final String BACK_CHOICE = "Back";
    
    private static final String TELL_A_FRIEND_SMS_CHOICE = "Send SMS";
    private static final String TELL_A_FRIEND_EMAIL_CHOICE = "Send Email";
    private static final String[] TELL_A_FRIEND_MENU_CHOICES = {
        TELL_A_FRIEND_SMS_CHOICE, 
        TELL_A_FRIEND_EMAIL_CHOICE,
        BACK_CHOICE};
    
    private static final String FEATURED_CHOICE = "Featured Games [link]";
    private static final String NEW_CHOICE = "New Games [link]";
    private static final String TOP_RATED_CHOICE = "Top Rated Games [link]";
    private static final String POPULAR_CHOICE = "Popular Games [link]";
    private static final String CATEGORIES_CHOICE = "Categories/Features [link]";
    private static final String SEARCH_CHOICE = "Search [link]";
    private static final String ONLINE_CHOICE = "Online Games [link]";
    private static final String[] GAMES_MENU_CHOICES = {
		FEATURED_CHOICE,
		NEW_CHOICE,
		TOP_RATED_CHOICE,
		POPULAR_CHOICE,
		CATEGORIES_CHOICE,
		SEARCH_CHOICE,
		ONLINE_CHOICE,
		BACK_CHOICE};
    /**
     * Entries line up by index with GAMES_MENU_CHOICES; Back, being last, has no URL. Each URL
     * already holds a '?', so commandAction appends parameters with '&'.
     */
    private static final String[] GAMES_MENU_URLS = {
		"/wapdir/Applications/Games/?sort=Featured",
		"/wapdir/Applications/Games/?sort=New",
		"/wapdir/Applications/Games/?sort=Rating",
		"/wapdir/Applications/Games/?sort=Popularity",
		"/wap/filters.html?ptype=Application&rcat=Games",
		"/wap/index.html?gnor=",
		"/wap/online.html?gnor="	
	};
    
	
	// Ids assigned to the game by the directory service
	public int _productId = 0;
	public int _instanceId = 0;
	
	/**
	 * Selects which branch of commandAction handles the next command, so each screen sets it
	 * before being shown.
	 */
	private int _state;
	private static final int INITIAL_STATE = 0;
	private static final int ERROR_STATE = 1;
	private static final int MENU_STATE = 2;
	private static final int SMS_WAIT_STATE = 3;
	private static final int ENTER_SMS_NUMBER_STATE = 4;
	private static final int ENTER_EMAIL_STATE = 5;
	private static final int GAMES_MENU_STATE = 6;
	private static final int TELL_A_FRIEND_MENU_STATE = 7;
	
	private MIDlet _midlet;
	private int _recordId;
	private String _kuid;
	private String _thisEmail;
	
	private boolean _lastTerminationNormal;
	private boolean _thisTerminationNormal;
	private String _alertString;
	private Image _alertImage;
	
	/**
	 * Single shared instance. mr_startApp creates it only once, and saveExit clears it so a later
	 * start builds a fresh one.
	 */
	private static MobileRated _mobileRated=null;
	private boolean _endAfterExit;
	

	private String _smsNumber;


	private boolean _waitingForSms;
	

	
	/**
	 * Similar to <code>startApp()</code> or start the game. <br>
	 * This is done to show the initial MR screen. 
	 * 
	 * @param pMidlet <code>MIDlet</code> that is the game starting the process.
	 * @return 1 if the module has just been started, 2 if it was already running.
	 */
	public static int mr_startApp(MIDlet pMidlet) {
		int r;
		if (_mobileRated==null) {
			_mobileRated = new MobileRated(pMidlet);
			_mobileRated._endAfterExit=false;
			_mobileRated.show();
			r=1;
		} else {
			r=2;
		}
		return r;
	}

	
	/**
	 * Similar to <code>destroyApp(..)</code> or stop the game. <br>
	 * This will display the exit menu allowing the player to decide if they wish to exit the game or not. 
	 *
	 * @param pUnconditional This corresponds to the destroyApp(unconditional) method in the main MIDlet. 
	 * if set to true, there is no point asking the player if they want to realy leave as it isnt up to them. 
	 * @return <code>true</code> if the Midlet has to continue running or <code>false</code> if it can exit.
	 */
	public static boolean mr_destroyApp(boolean pUnconditional) {
		// An unconditional destroy cannot be refused, so the exit is saved at once. Otherwise the
		// exit menu is shown and the MIDlet is told to keep running.
		boolean r=false;
		if (pUnconditional) {
			r=false;
		} else {
			_mobileRated._endAfterExit=true;
			_mobileRated.show();
			r=true;
		}
		if (!(r)) {
			if (pUnconditional) {
				_mobileRated.saveExit();
			}
		} 
		return r;
	}

	/**
	 * Stops the game. <br>
	 * This will display the exit menu allowing the player to decide if they wish to exit the game or not. <br>
	 *
	 * @return <code>true</code>.
	 */
	public static boolean mr_notifyDestroyed() {
		// Requires mr_startApp to have run, since it uses the shared instance directly.
		_mobileRated._endAfterExit=true;
		_mobileRated.show();
		return true;
	}
	
	
	//---------------------------------------------------------------------------|
	// Methods                                                                   |
	//---------------------------------------------------------------------------|
	
	/**
	 * Constructor to set up the initial state for the application.
	 * @param pMidlet forwarded from <code>mr_startApp(..)</code>
	 */
	public MobileRated(MIDlet pMidlet) {
		
		_state = INITIAL_STATE;
		
		// -1 means no record is known yet. The first save adds one and stores its id, and later
		// saves overwrite that record.
		_recordId = -1;
		_kuid = new String("");
		_thisEmail = new String(""); 
		
		// Stays true on a first run, so the constructor writes the "not yet terminated normally"
		// record.
		_lastTerminationNormal = true;
		_thisTerminationNormal = false;
		_endAfterExit=false;
		_waitingForSms=false;
		
		_midlet = pMidlet;
		try {
			// Read the most recent record from the RecordStore
			readRecordStore();
			
			// If the last run did not end normally, the stored flag is already false and needs no
			// rewrite. The flag only becomes true when saveExit runs.
			if (_lastTerminationNormal) {
				// Now save this recordstore and mark this run as not yet terminated normally
				_thisTerminationNormal = false;
				
				saveRecordStore();					
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Decides if it should show the main menu based on class settings and then does so. 
	 * Should the game be "exiting" then a different menu is displayed to ask the player if they really want to quit. 
	 */
	public final void show() {
		_state = MENU_STATE;
		List aList;
		if(_endAfterExit) {
			aList = new List(MOBILE_RATED, List.IMPLICIT, END_MAIN_MENU_CHOICES, null);
		} else {
			aList = new List(MOBILE_RATED, List.IMPLICIT, START_MAIN_MENU_CHOICES, null);
		}
		showScreen(aList);
	}
	
	
	/**
	 * Sets the instance variable and tries to save the record store. 
	 */
	private final void saveExit() {
		_thisTerminationNormal = true;
		try {
			saveRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		_mobileRated=null;
	}


	/**
	 * Saves the mobilerated Record store. 
	 * 
	 * @exception java.lang.Exception if any error occurs while saving the record store.
	 */
	public final void saveRecordStore() throws Exception {
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			// Written in the same order readRecordStore reads: boolean, kuid, email.
			dos.writeBoolean(_thisTerminationNormal);
			dos.writeUTF(_kuid);
			dos.writeUTF(_thisEmail);
			
			byte [] bytes = baos.toByteArray();
			baos.close();
			dos.close();
			
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			// Keeps a single record by reusing _recordId instead of adding a new one on each save.
			if (_recordId == -1) {
				_recordId = rs.addRecord(bytes, 0, bytes.length);
			} else {
				rs.setRecord(_recordId, bytes, 0, bytes.length);
			}
			
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
		}
	}

	
	/**
	 * Reads in the mobilerated record store and populates the values for them. The values are then also made instance 
	 * variables in this class. 
	 * 
	 * @exception java.lang.Exception if any error occurs while reading the record store.
	 */
	public final void readRecordStore() throws Exception {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		try {
			// Passing false makes a missing store throw RecordStoreNotFoundException, which is the
			// first-run path below.
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.numRecords() > 0) {
				// Only the first enumerated record is read, which is the one saveRecordStore keeps
				// rewriting.
				_recordId = re.nextRecordId();
				bais = new ByteArrayInputStream(rs.getRecord(_recordId));
				dis = new DataInputStream(bais);
				
				_lastTerminationNormal = dis.readBoolean();
				_kuid = dis.readUTF();
				_thisEmail = dis.readUTF();
			}
			bais.close();
			dis.close();
		} catch (RecordStoreNotFoundException ex) {
			// First time through -- generate kuid
			_kuid = "" + System.currentTimeMillis() + "-" + (new Random().nextInt() % 9999);
			// Creates the store and the record and sets _recordId, so later saves overwrite it.
			saveRecordStore();
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
		}
	}
	
	
	/**
	 * Handles the commands depending on the current state and what ever then may entail. 
	 * For "exit" commands in check for latest version, rate it, other and so on. Can call midlet.platformRequest(...). 
	 */
	public final void commandAction(Command pCommand, Displayable pDisplayable) {
		try {
			// Any command on the initial screen just opens the main menu.
			if (_state == INITIAL_STATE) {
				show();
			} else if (_state == ERROR_STATE) {
				// Destroy with no alert
				callDestroyApp2(true);
			} else if (_state == MENU_STATE) {
				// The lists are IMPLICIT, so a selection arrives as List.SELECT_COMMAND.
				if (pCommand == List.SELECT_COMMAND) {
					String mainMenuChoice;
					if(_endAfterExit) {
						mainMenuChoice = END_MAIN_MENU_CHOICES[((List)pDisplayable).getSelectedIndex()];
					} else {
						mainMenuChoice = START_MAIN_MENU_CHOICES[((List)pDisplayable).getSelectedIndex()];
					}
					// A reference comparison is enough here because mainMenuChoice is taken from
					// the arrays holding these same String constants.
					if (mainMenuChoice==CHECK_FOR_LATEST_CHOICE) {
						String url = SERVER + "/wapdir/Application/" + _productId + "/";
						url += "?src=check_latest&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
						// platformRequest returns true when the MIDlet must exit before the
						// request can be served. Only then is the normal exit saved and the MIDlet
						// ended; otherwise the menu stays.
						if (_midlet.platformRequest(url)) {                                                             
							saveExit();
							_midlet.notifyDestroyed();
						}
					} else if (mainMenuChoice==GAMES_CHOICE) {
						_state = GAMES_MENU_STATE;
						List aList;
						aList = new List("MORE GAMES", List.IMPLICIT, GAMES_MENU_CHOICES, null);
						showScreen(aList);
					} else if (mainMenuChoice==RATE_CHOICE) {
						String url = SERVER + "/wap/review_edit.html?product_id=" + _productId;
						url += "&instance_id=" + _instanceId;
						if (_midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
					} else if (mainMenuChoice==OTHER_CHOICE) {
						String url = SERVER + "/wap/other.html?referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
						if (_midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
					} else if (mainMenuChoice==TELL_A_FRIEND_CHOICE) {
						showTellAFriendMenu();
					} else if (mainMenuChoice==CONTINUE_CHOICE) {
						callStartApp();
					} else if (mainMenuChoice==EXIT_CHOICE) {
						saveExit();
						_midlet.notifyDestroyed();
					}
				}
			} else if (_state == TELL_A_FRIEND_MENU_STATE) {
				if (pCommand == List.SELECT_COMMAND) {
					String tellAFriendChoice = TELL_A_FRIEND_MENU_CHOICES[((List)pDisplayable).getSelectedIndex()];
					if (tellAFriendChoice==TELL_A_FRIEND_SMS_CHOICE) {
						showTellAFriendSmsScreen();
					} else if (tellAFriendChoice==TELL_A_FRIEND_EMAIL_CHOICE) {
						showTellAFriendEmailScreen();
					} else {
						show();
					}
				} 	
			} else if (_state == GAMES_MENU_STATE) {
				if (pCommand == List.SELECT_COMMAND) {
					String gamesChoice = GAMES_MENU_CHOICES[((List)pDisplayable).getSelectedIndex()];
					if (gamesChoice==BACK_CHOICE) {
						show();
					} else {
						// The same index is used for the URL. Back was handled above, so the index
						// is within GAMES_MENU_URLS.
						String url = SERVER + GAMES_MENU_URLS[((List)pDisplayable).getSelectedIndex()];
						url += "&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
						if (_midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
					}
				}
			} else if (_state == ENTER_SMS_NUMBER_STATE) {
				if (pCommand == CMD_OK) {
					TextBox myTextBox = (TextBox)pDisplayable;
					_smsNumber = myTextBox.getString();
					// Setting the state first matters, because run() only sends when it sees
					// SMS_WAIT_STATE.
					_state = SMS_WAIT_STATE;
					Form sendScreen = new Form("PLEASE WAIT");
					sendScreen.append(("Sending SMS to " + _smsNumber + "..."));
					sendScreen.addCommand(CMD_CANCEL);
					
					showScreen(sendScreen);
					// Set before the thread starts. Cancel in SMS_WAIT_STATE clears it so the
					// thread does not replace the menu with a result alert.
					_waitingForSms = true;
					new Thread(this).start();
				} else {
					show();
				}
			} else if (_state == ENTER_EMAIL_STATE) {
				if (pCommand == CMD_OK) {
					Form mailForm = (Form) pDisplayable;
					
					// Indexes 0 and 1 follow the append order in showTellAFriendEmailScreen.
					TextField mailToTextField = (TextField)mailForm.get(0);
					TextField mailFromTextField = (TextField)mailForm.get(1);
					
					// With an empty "To" field nothing happens and the form stays on screen.
					if (mailToTextField.getString().trim().length()>0) {
						String url = SERVER + "/wap/email.html?" 
							+ "to=" + mailToTextField.getString().trim();
						if (mailFromTextField.getString().trim().length()>0) {
							// Remembered so the next email form prefills it. The saveRecordStore
							// call below persists it.
							_thisEmail = mailFromTextField.getString().trim();
							url += "&from=" + _thisEmail;
						}
						url += "&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
						
						if (_midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
						// Reached when the request did not force an exit, so the "from" address is
						// stored before returning to the menu.
						saveRecordStore();
						_alertString = "Sending email!";
						show();
					}
				} else {
					show();
				}
			} else if (_state == SMS_WAIT_STATE) {
				// Any command on the wait screen cancels waiting. The send itself is not stopped.
				_waitingForSms = false;
				show();
			} else {
				show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while handling a command moves to ERROR_STATE, where the next command
			// destroys the MIDlet.
			showErrorScreen(e);                                                                    
		}
	}
	
	/*
	 * Handles the screen to send an SMS for the "tell a friend" if chosen. 
	 */
	private final void showTellAFriendSmsScreen() {
		_state = ENTER_SMS_NUMBER_STATE;
		// Phone number input is limited to 20 characters.
		TextBox myTextBox = new TextBox("PHONE #", "", 20, TextField.PHONENUMBER);
		myTextBox.addCommand(CMD_OK);
		myTextBox.addCommand(CMD_CANCEL);
		
		showScreen(myTextBox);
	}
	
	/*
	 * Handles the screen and what to do for "Email" for the "Tell A Friend" event if chosen. 
	 */
	private final void showTellAFriendEmailScreen() {
		_state = ENTER_EMAIL_STATE;
		Form emailForm = new Form("SEND EMAIL:");
		TextField mailToTextField = new TextField("To", "", 50, TextField.EMAILADDR);
		// Prefilled with the address saved from an earlier send or read from the record store.
		TextField mailTextField = new TextField("From (optional)", _thisEmail, 50, TextField.EMAILADDR);
		emailForm.append(mailToTextField);                                               
		emailForm.append(mailTextField);
		emailForm.addCommand(CMD_OK);
		emailForm.addCommand(CMD_CANCEL);
		showScreen(emailForm);
	}
	
	/*
	 * Shows the "Tell A Friend" menu with wrapped entries. 
	 */
	private final void showTellAFriendMenu() {
		_state = TELL_A_FRIEND_MENU_STATE;
		List tellAFriendList = new List("TELL A FRIEND", List.IMPLICIT, TELL_A_FRIEND_MENU_CHOICES, null);
		tellAFriendList.setFitPolicy(List.TEXT_WRAP_ON);
		showScreen(tellAFriendList);
	}
	
	/**
	 * Used for when sending and SMS to a friend. 
	 * Takes care of the thread and so on. 
	 */
	public void run() {
		if (_state == SMS_WAIT_STATE) {
			try {
				String addr = "sms://+" + _smsNumber;
				MessageConnection msgCon = (MessageConnection)Connector.open(addr);
				try {
					TextMessage message = (TextMessage)msgCon.newMessage(MessageConnection.TEXT_MESSAGE);
					message.setPayloadText(SERVER + "/wapdir/Application/" + _productId + "/" 
							+ "?src=sms_friend&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid);
					msgCon.send(message);
				}
				finally {
					msgCon.close();
				}
				// A send that completes after Cancel shows nothing.
				if (_waitingForSms) {
					_alertString = "SMS sent!";
		        	show();
				}
			} catch (Exception ex) {
				if (_waitingForSms) {
					_alertString = "SMS not sent.\nError: " + ex.getMessage();
		        	show();
				}
			}
		} 
	}
	
	
	/*
	 * Shows a generic error screen. 
	 */
	private final void showErrorScreen(Exception ex) {
		_state = ERROR_STATE;
		ex.printStackTrace();
		Form errorForm = new Form("ERROR");
		errorForm.append("Sorry, an error has occurred. Please try again later.");
		errorForm.addCommand(CMD_OK);
		showScreen(errorForm);
	}


	/*
	 * Sets the actual screen as the screen to show with an alert if needed. 
	 */
	private final void showScreen(Displayable pDisplayable) {
		// Every screen gets this listener, so all commands come back to commandAction.
		pDisplayable.setCommandListener(this);
		// A pending alert is shown once, then cleared. With FOREVER timeout the user dismisses it
		// and pDisplayable follows.
		if (_alertString==null) {
			Display.getDisplay(_midlet).setCurrent(pDisplayable);
		} else {
			Alert myAlert = new Alert(MOBILE_RATED, _alertString, _alertImage, null);
			myAlert.setTimeout(Alert.FOREVER);
			Display.getDisplay(_midlet).setCurrent(myAlert, pDisplayable);
			_alertString = null;
			_alertImage=null;
		}
	}

	/* 
	 * Continues the game in the main midlet. 
	 */
	public final void callStartApp() throws MIDletStateChangeException {
		((Midlet)_midlet)
			.initialize();
		((Midlet)_midlet)
		    .showInitialScreen();
	}
	
	public final void callDestroyApp2(boolean unconditional) {
		((Midlet)_midlet)
    		.destroyApp2(unconditional);
	}


}
