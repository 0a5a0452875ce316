import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/** 
 * Main MIDlet class that controls most of the application activities.
 * 
 */
public class Midlet extends MIDlet implements ItemStateListener {

	/** The single screen the Game operate in. */
	public CowGameCanvas screen;

	/** Counter kept in the save_cs record store; incremented on every initialization. */
	public int saveLevel;
	
	/**
	 * A Random object. Used to randomize the padding that goes around each character 
	 * of an encoded value submitted with the score.
	 */
	public Random random;

	/** RecordStore that is currently open. */ 
	public RecordStore recordStore;

	/** Password field of the login screen. */
	public TextField passwordField;

	/** Login screen. */
	public Form loginForm;

	/** 
	 * Shows the configured user name on the login screen.
	 * 
	 * @see Midlet#itemStateChanged(Item)
	 */
	public StringItem userItem;

	/** Used to determine if a new score needs to be submitted when the user quits the game. */
	public int submitCount;

	/** A String that holds the latest resource that was read, such as a level's data. */
	public String resourceText = null;

	/** The current parse position in the String being parsed. */
	public int parsePos;

	/** The number of game dialogues parsed so far. */
	public byte entryCount;

	/** Current dialogue that has been parsed. */
	public String token;

	/** Index of the last separator found; the next parse position is one past it. */
	public int separatorIndex;

	/** Array that holds all the dialogue entries for the game. */
	public String[] tokens;

	/** Score that is submitted when the game exits. */
	public String score;

		
	/** Shows the first Screen when the MIDlet starts. Either the game canvas or a login screen. */ 
	public void showInitialScreen(){
		Display display;
		
		// The configured date has not passed yet.
		if(isExpired() == true){
			// Not a download build: ask for the password first.
			if(getConfig("Download").equals("true") == false){
				// Initialize and show the login screen.
				passwordField = new TextField("Pass", "", 20, TextField.PASSWORD);
				userItem = new StringItem("User", getConfig("User"), Item.LAYOUT_DEFAULT);
				loginForm = new Form("Login");
				loginForm.append(userItem);
				loginForm.append(passwordField);
				loginForm.setItemStateListener(this);
				display = Display.getDisplay(this);
				display.setCurrent(loginForm);
			// ...otherwise open the game canvas directly.
			}else{
				screen = new CowGameCanvas(this, 99);
				display = Display.getDisplay(this);
				display.setCurrent(screen);
			}
		}else{
			// The configured date has passed.
			screen = new CowGameCanvas(this, 5);
			display = Display.getDisplay(this);
			display.setCurrent(screen);
		}
	}
	
	/**
	 * Handles password field events in the login screen.
	 * 
	 * @param item object reference that initiated the event.
	 * 
	 */
	public void itemStateChanged(Item item) {
		// If the password matches the configured one, display the game.
		if (item == passwordField && getConfig("Pass").equals(passwordField.getString()) == true) {
			screen = new CowGameCanvas(this, 99);
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	/**
	 * Returns the complete level data of the requested level.
	 */
	public String getLevel(int levelID){
		return readResource("/level" + levelID);
	}

	/**
	 * Invoked when the game is paused. Opens the game sub menu.
	 */
	public void pauseApp() {
		if(screen != null)
			screen.openSubMenu();
	}

	/** 
	 * Submits the score if needed, stops the canvas and notifies the system
	 * that the MIDlet is destroyed. Exceptions are swallowed.
	 * 
	 * @param unconditional unused.
	 */
	public void shutdown(boolean unconditional) throws MIDletStateChangeException {
		try{
			// Upload the score if at least one new score was reached.
			if(submitCount > 0)
				submitScore();
			// Signify to the canvas it is time to quit.
			screen.running = false;
			System.gc();
			notifyDestroyed2();
		}catch(Exception e){
			return;
		}
	}

	/**
	 * Reads a resource file. 
	 * 
	 * @see Midlet#getLevel(int) getLevel.
	 * 
	 * @param name path to the resource we are to read from.
	 * @return A String that contains all the data of the file that was read.
	 */
	public final String readResource(String name)  {
		InputStream is = getClass().getResourceAsStream(name);
		char curByte;
		try {	
			int i = 0;
			StringBuffer string = new StringBuffer();
			while((i = is.read())!= -1) {
				curByte = (char) i;
				string.append(curByte);
			}
			is.close();
			resourceText = string.toString();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return resourceText;
	} 

	/**
	 * Parses the game text dialogues and stores them into an array.
	 * 
	 * @param inputString - string to be parsed.
	 */
	public final void parseTokens(String inputString){
		while(inputString.indexOf(';', parsePos)!=-1) {				
			separatorIndex = inputString.indexOf(';', parsePos);
			if(separatorIndex != -1) 
				token = inputString.substring(parsePos, separatorIndex);
			separatorIndex++;
			parsePos = separatorIndex;
			tokens[entryCount] = token;
			entryCount++;
		}
	} 

	/**
	 * Compares the current date with the configured "Date" entry (two digits of day
	 * followed by the month). On the first run a month offset is stored: 1 if the
	 * current month differs from the configured one, else 0. The offset is added to
	 * the current month before comparing.
	 * 
	 * @return True while the configured date has not been passed.
	 */
	public final boolean isExpired(){
		openStore("date" + getConfig("Game-Id"));
		String[] rec = readRecords();
		closeStore();
		Calendar cal = Calendar.getInstance();
		int currentDate = cal.get(Calendar.DATE);
		int currentMonth = cal.get(Calendar.MONTH);
		String configDateText = getConfig("Date");
		int configDate = Integer.parseInt(configDateText.substring(0, 2));
		int configMonth = Integer.parseInt(configDateText.substring(2));
		int baseAddition = 0;
		if(rec[0] != null){
			baseAddition = Integer.parseInt(rec[0]);
		}else{
			if(currentMonth != configMonth){
				 openStore("date" + getConfig("Game-Id"));
				 this.deleteStore("date" + getConfig("Game-Id"));
				 addRecord(1 + "");
				 closeStore();
				 baseAddition = 1;
			}else{
				openStore("date"+ getConfig("Game-Id"));
				this.deleteStore("date" + getConfig("Game-Id"));
				addRecord(0 + "");
				closeStore();
			}
		}
		int addedMonth = currentMonth + baseAddition;
		if((configMonth >= addedMonth && !(configMonth == 12 && addedMonth == 1)) || (configDate >= currentDate && configMonth >= (addedMonth - 1))){
			return true;
		}else{
			return false;
		}	
	}

	/**
	 * Increments the saved value then saves it to storage.
	 */
	public final void incrementAndSave(){
		loadProgress();
		saveLevel++;
		saveProgress();
	}

	/**
	 * Saves the value to the game save storage.
	 */
	public final void saveProgress(){
		String data = saveLevel + "";
		openStore("save_cs" + getConfig("Game-Id"));
		deleteStore("save_cs" + getConfig("Game-Id"));
		addRecord(data);
		closeStore();
	}

	/**
	 * Loads the saved value from storage.
	 */
	public final void loadProgress(){
		String[] rec = null;
		openStore("save_cs" + getConfig("Game-Id"));
		rec = readRecords();
		if(rec[0] != null)
			saveLevel = Short.parseShort(rec[0]);
		closeStore();
	} 

	/**
	 * Closes the open RecordStore.
	 */
	public final void closeStore(){
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the given RecordStore in storage, creating it if needed.
	 * 
	 * @param name of the record store.
	 */
	public final void openStore(String name){
		try {
			recordStore = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a record to the open RecordStore.
	 * 
	 * @param data the data to be added.
	 */
	public final void addRecord(String data){
		byte temp[] = data.getBytes();
		try {
			recordStore.addRecord(temp, 0, temp.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects all the records from the open RecordStore.
	 * 
	 * @return the records, or a single null entry if there are none.
	 */
	public final String[] readRecords(){
		String[] result = new String[1];
		try {	
			byte tempBytes[] = new byte[7];
			if(recordStore.getNumRecords() > 0){
				result = new String[ recordStore.getNumRecords() ];
				for (int i = 1; i <= recordStore.getNumRecords(); i++) {
					int len;
					if (recordStore.getRecordSize(i) > tempBytes.length)
						tempBytes = new byte[ recordStore.getRecordSize(i) ];
					len = recordStore.getRecord(i, tempBytes, 0);
					result[i - 1] = new String(tempBytes, 0, len);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes the open RecordStore if it has records and opens it again empty.
	 * 
	 * @param name of the RecordStore.
	 */
	public final void deleteStore(String name){
		try {
			if(recordStore.getNumRecords() > 0){
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(name);
				openStore(name); 
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Invokes the PageFetcher that submits the user's score.
	 */
	public final void submitScore() {
		try{	
			String encryptedName = encodeString(score);
			String encryptedScore = encodeString(submitCount + "");
			new PageFetcher("http://scores.example/sg.php?game=" + getConfig("Game-Id") + 
					"&score=" + score + "&id=" + encryptedName + "&val=" + getConfig("Profile-Id") + "&encrypt=" + encryptedScore);
		 } catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encodes a string by putting random padding before each character.
	 * 
	 * @param str the string to be encoded.
	 * @return the resulting encoded string.
	 */
	public final String encodeString(String str){
		StringBuffer newString = new StringBuffer();
		for(int i = 0; i < str.length(); i++){
			newString.append(randomPadding());
			newString.append(str.charAt(i));
		}
		return newString.toString();
	}

	/**
	 * Generates the random padding that goes before each character of an encoded string.
	 * The first number is the amount of random digits that follow it, and zero can be
	 * generated, meaning that character does not have any padding.
	 * 
	 * @return the padding.
	 */
	public final String randomPadding(){
		int charAmount = randomInRange(0, 3);
		StringBuffer usr = new StringBuffer();
		// Append the amount of numbers.
		usr.append(charAmount);
		for(int i = charAmount; i > 0; i--){
			// Append the random character.
			usr.append((char)randomInRange('0', '9'));
		}
		return usr.toString();
	}

	/**
	 * Generates a psuedo-random number in a given range.
	 * 
	 * @param min minimum value of the range. 
	 * @param max maximum value of the range.
	 * @return the random value.
	 */
	public final int randomInRange(int min, int max){
		return min + Math.abs(random.nextInt()) % (max + 1 - min);
	}

	/**
	 * Parses the config file and returns the value specified by token.
	 * 
	 * @return A string that contains the value of the entry passed.
	 * @param token corresponding tag in the configuration file.
	 */
	public final String getConfig(String token) {
		String value = "";
		String temp;
		try {
			if((temp = readResource("config")) != null) {
				value = temp.substring((temp.indexOf(token) + (token).length()) + 1, temp.indexOf(";", temp.indexOf(token)));
			} else {
				return "";
			}
		} catch(Exception e) {
			value = "";
		}
		return value;
	}

	/**
	 * Does the initial loading of the main game components: resets the state,
	 * reads the game texts and updates the saved counter.
	 */
	public void initialize(){
		
		recordStore = null;
		saveLevel = 0;
		parsePos = 0;
		entryCount = 0;
		token = "";
		tokens = new String[100];
		random = new Random();
		score = "";
		submitCount = 0;
		
		parseTokens(readResource("/texts"));		
		// Increment the saved counter and store it again.
		incrementAndSave();
		System.gc();
	}
	
	/**
	 * Starts the application depending on the status returned by MobileRated.
	 * 
	 * @throws MIDletStateChangeException if the application is requested to start yet cannot.
	 */
	protected final void startApp() throws MIDletStateChangeException {
		
		int usageStatus = MobileRated.mr_startApp(this);
		
		// Status 0: full initialization, status 2: only show the first screen.
		if(usageStatus == 0){
			initialize();
			showInitialScreen(); 
		}else if(usageStatus == 2){
			showInitialScreen(); 
		}
		
	}

	/**
	 * Shuts the game down, then lets MobileRated decide whether the destruction is refused.
	 * 
	 * @throws MIDletStateChangeException if MobileRated refuses the destruction.
	 */
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException{
		shutdown(unconditional);
		if(MobileRated.mr_destroyApp(unconditional))
			throw new MIDletStateChangeException();
	}
	
	/**
	 * Calls shutdown() without the MobileRated check.
	 */
	public final void destroyApp2(boolean unconditional){
		try {
			shutdown(unconditional);
		} catch (MIDletStateChangeException e) {
		}
	}
	
	public final void notifyDestroyed2(){
		if(!MobileRated.mr_notifyDestroyed())	
			notifyDestroyed();	
	}
	
}
