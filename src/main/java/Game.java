import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: holds the string table and the named settings, and opens the canvas on its loading
 * screen.
 */
public class Game extends MIDlet {
	/**
	 * One generator for the whole MIDlet, shared by every randomInt call.
	 */
	private static final Random random = new Random();

	public boolean isSound, isVibration, isMusic, isLight;

	public int highScoreCount;

	public String[] highScoreNames = new String[0];

	public int[] highScores = new int[0];

	public WorkoutStore userProfile;

	private Hashtable strings = new Hashtable();

	private Hashtable settings = new Hashtable();

	private GameCanvas canvas;

	protected void startApp() {
		// Resuming after a pause keeps the screens as they were.
		if (canvas != null) {
			return;
		}
		try {
			// Settings and strings are read before the canvas is built, so both are already in
			// place when it exists.
			loadSettings();
			loadStrings();
			canvas = new GameCanvas(this);
			canvas.setState(7);
		} catch (IOException e) {
			// A failed load leaves canvas null, so the next startApp tries the whole start again.
			logError("startApp: " + e);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Settings are written before notifyDestroyed, while the MIDlet still runs.
		saveSettings();
		notifyDestroyed();
	}

	public String getString(int id) {
		// An id that is not in the table gives null.
		return (String) strings.get(new Integer(id));
	}

	public String getText(int id) {
		return getString(id);
	}

	/**
	 * Reads "/strings.txt", one "id=text" a line in UTF-8.
	 */
	private void loadStrings() throws IOException {
		InputStream in = getClass().getResourceAsStream("/strings.txt");
		if (in == null) {
			throw new IOException("no string table");
		}
		Reader reader = new InputStreamReader(in, "UTF-8");
		StringBuffer line = new StringBuffer();
		int c;
		do {
			c = reader.read();
			// End of stream also ends a line, so a last line without a newline still counts. A
			// line with no '=' or with '=' first is skipped. Text after the first '=' is kept
			// whole: "200=a=b" maps 200 to "a=b". A repeated id keeps the later line.
			if (c == '\n' || c == -1) {
				String entry = line.toString();
				int split = entry.indexOf('=');
				if (split > 0) {
					strings.put(new Integer(Integer.parseInt(entry.substring(0, split))),
							entry.substring(split + 1));
				}
				line.setLength(0);
			} else if (c != '\r') {
				line.append((char) c);
			}
		} while (c != -1);
		reader.close();
	}

	public String getProperty(String key) {
		return (String) settings.get(key);
	}

	/**
	 * A null value removes the key; flush writes every setting to the record store.
	 */
	public void setProperty(String key, String value, boolean flush) {
		if (value == null) {
			settings.remove(key);
		} else {
			settings.put(key, value);
		}
		if (flush) {
			saveSettings();
		}
	}

	// All settings live in record 1 of their own store, as key and value pairs
	private void loadSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			// The first record added to a store gets id 1, and saveSettings only overwrites it, so
			// it holds everything.
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			if (data != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				// Pairs are read until the record is used up. A cut-off record throws here, and
				// the pairs read before that stay in settings.
				while (in.available() > 0) {
					settings.put(in.readUTF(), in.readUTF());
				}
			}
		} catch (Exception e) {
			logError("loadSettings: " + e);
		}
	}

	/**
	 * Synchronized so two saves never run their open, write and close at the same time.
	 */
	private synchronized void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) settings.get(key));
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			logError("saveSettings: " + e);
		}
	}

	public void showAlert(Alert alert) {
		Display.getDisplay(this).setCurrent(alert);
	}

	/**
	 * A number from 0 to max, both included.
	 */
	public static int randomInt(int max) {
		// max must be 0 or more: randomInt(3) gives 0 to 3, while a negative max makes nextInt
		// throw.
		return random.nextInt(max + 1);
	}

	/**
	 * The bytes of the packaged resource "/res/ID", or null where there is none.
	 */
	public static byte[] readResource(int id) {
		InputStream in = Game.class.getResourceAsStream("/res/" + id);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[512];
			// The loop ends at end of stream; each chunk holds up to 512 bytes.
			for (int n; (n = in.read(chunk)) > 0;) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// A read error gives null, the same as a missing resource.
			return null;
		}
	}

	public void logError(String message) {
		System.err.println(message);
	}

	// A finished level leads back to the start screen.
	public int getLevelValue(int level) {
		return 8;
	}
}
