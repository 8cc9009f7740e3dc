import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Checks for updates on startup and offers to install a new version.
 */
public class Ayna extends MIDlet implements CommandListener {

	private Alert UpdateAlert;
	private Command installUpdateCommand;
	private Command cancelUpdateCommand;
	private Alert ExpiredAlert;
	private Command installNewVersionCommand;

	/**
	 * Public constructor
	 * 
	 */
	public Ayna() {
		initialize();
	}


	/**
	 * Handles a command chosen by the user.
	 *  
	 * @param cmd	The actual command .
	 * @param disp	The display of the current screen .
	 */
	public  void commandAction(Command cmd, Displayable disp) {
		if (disp == UpdateAlert) 
		{
			if (cmd == installUpdateCommand) 
			{// User wants to install the update.
				try {
					platformRequest(split(buff.toString(),"*")[0]);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				exitMIDlet();
			} else if (cmd == cancelUpdateCommand) 
			{// User cancels the update.
				exitMIDlet();

			}

		}else if (disp == ExpiredAlert) 
		{
			if (cmd == installNewVersionCommand) 
			{// User wants to install the new version.
				try {
					platformRequest(split(buff.toString(),"*")[1]);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				exitMIDlet();

			} 

		}
	}

	private void initialize() {	}
	/**
	 * Return the Display that's used by the the all application's screens.
	 * 
	 * 
	 * @return the display
	 */
	public Display getDisplay() {
		return Display.getDisplay(this);
	}
	/**
	 * Release all resources used,then it Releases the application,
	 * permitting the Application Management Software to exit and
	 * return from the Application class's destroyApp method.
	 */
	public void exitMIDlet() {
		getDisplay().setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}
	/**
	 * Return a Alert object with all default values.
	 * 
	 * 
	 * @return the Alert to be displayed when a new version is available
	 */
	public Alert get_UpdateAlert() {
		if (UpdateAlert == null) {
			UpdateAlert = new Alert("Mobile Search", "A new version is available.\nDo you want to update?", null, null);
			UpdateAlert.addCommand(get_installUpdateCommand());
			UpdateAlert.addCommand(get_cancelUpdateCommand());
			UpdateAlert.setCommandListener(this);
			UpdateAlert.setTimeout(Alert.FOREVER);
		}
		return UpdateAlert;
	}

	/**
	 * Return a Command object with the specified values.
	 * 
	 * 
	 * @return the Install Command to install the update.
	 */
	public Command get_installUpdateCommand() {
		if (installUpdateCommand == null) {
			installUpdateCommand = new Command("Install", Command.OK, 1);
		}
		return installUpdateCommand;
	}
	/**
	 * Return a CANCEL command whith the sepecified values.
	 * 
	 * @return the Cancel Command to skip the update.
	 */
	public Command get_cancelUpdateCommand() {
		if (cancelUpdateCommand == null) {
			cancelUpdateCommand = new Command("Cancel", Command.CANCEL, 1);
		}
		return cancelUpdateCommand;
	}
	/**
	 * Create and return an ExpiredAlert object when it 's Null,
	 * with the specified attributes .
	 * 
	 * @return Alert for expired version.
	 */
	public Alert get_ExpiredAlert() {
		if (ExpiredAlert == null) {
			ExpiredAlert = new Alert("Mobile Search", "Version Expired !\n\nPlease Install new version", null, null);
			ExpiredAlert.addCommand(get_installNewVersionCommand());
			ExpiredAlert.setCommandListener(this);
			ExpiredAlert.setTimeout(Alert.FOREVER);
		}
		return ExpiredAlert;
	}
	/**
	 * Return a Command object with the specified values.
	 * 
	 * @return Command to Install Update
	 */
	public Command get_installNewVersionCommand() {
		if (installNewVersionCommand == null) {
			installNewVersionCommand = new Command("Install", Command.OK, 1);
		}
		return installNewVersionCommand;
	}

	/**
	 * This is the Check for the startup.
	 */
	public void startApp() {
		Thread t=new Thread(new requestupdate());
		t.start();
	}
	public void pauseApp() {	}
	public void destroyApp(boolean unconditional) {	}
	public StringBuffer buff=null;
	/**
	 * Thread to fetch updates from the server.
	 */
	public class requestupdate implements Runnable
	{
		public void run() {
			HttpConnection hc = null;
			try{
				usage usage=new usage();// to get The uid from Record store .
				if(usage.uid.compareTo("ayna")==0)
				{// when there is no value for uid in the Record store.
					try {// Request a new uid from the server.
						String url= "http://www.provider.example/app/test.update.php?app=search&get_id=1&v=100";
						hc = (HttpConnection) Connector.open(url);
						hc.setRequestMethod(HttpConnection.GET);
						hc.getResponseMessage();
						InputStream spInStream = hc.openDataInputStream();
						InputStreamReader isr = new InputStreamReader(spInStream, "UTF-8");
						int ch;
						buff = new StringBuffer();
						while ((ch = isr.read()) != -1)buff.append((char) ch);
						usage.writeRecord(1, buff.toString());// write to record 
						isr.close();
					} catch (Exception ex) {
						System.out.println(ex.toString());
						usage.uid="ayna";
					}
				}else{// there 's a uid in the record.
					String url= "http://www.provider.example/app/test.update.php?app=search&v=100&id="+usage.uid;
					System.out.println(url);// Ask the server about the state of this uid.
					hc = (HttpConnection) Connector.open(url);
					hc.setRequestMethod(HttpConnection.GET);
					hc.getResponseMessage();
					InputStream spInStream = hc.openDataInputStream();
					InputStreamReader isr = new InputStreamReader(spInStream, "UTF-8");
					int ch;
					buff = new StringBuffer();
					while ((ch = isr.read()) != -1)buff.append((char) ch);
					isr.close();

					if(buff.charAt(0)=='1')
					{// this means the client version has expired
						getDisplay().setCurrent(get_ExpiredAlert());
					}else if(buff.toString().compareTo("0")==0)
					{// Here we redirect the user for the un subscribed product .
						try {
							platformRequest("http://mobile.provider.example");
						} catch (Exception e1) {}
						exitMIDlet();
					}else if(buff.charAt(buff.length()-1)=='*')
					{// we have an update therefore the UID exists at the server side  
						getDisplay().setCurrent(get_UpdateAlert());
					}

				}


			}catch(Exception x){}
			finally{
				try {
					if (hc != null) {
						hc.close();
					}
				} catch (Exception e1) {}
			}

		}
	}

	/**
	 * Split function to split a full line into array of Strings.
	 * 
	 * 
	 * @param str	Full String
	 * @param delim	The delimiter .
	 * @return the Resulted array of Strings
	 */
	public String[] split(String str, String delim) {
		Vector v = new Vector();
		while (str.indexOf(delim) != -1) {
			String tmp = str.substring(0, str.indexOf(delim)).trim();
			if (tmp.length() > 0) {
				v.addElement(tmp);
			}
			str = str.substring(str.indexOf(delim) + 1, str.length());
		}
		String[] returned = new String[v.size()];
		for (int i = 0; i < v.size(); i++) {
			returned[i] = (String) v.elementAt(i);
		}
		return returned;
	}
}
