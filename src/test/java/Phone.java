import java.lang.reflect.Method;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host and works its screens as a user would: reads
 * the current screen and fires its commands.
 */
public class Phone {
	final Game game;

	final GameCanvas canvas;

	/** A phone whose records and settings last only while it runs. */
	Phone() throws Exception {
		this("memory");
	}

	/**
	 * Starts Game as the host does, and skips the loading screen with a key once it has loaded.
	 * With rms "file" the records stay in files for the next start.
	 */
	Phone(String rms) throws Exception {
		// The last phone is switched off first: a host destroys its MIDlet before the next starts,
		// and what it saves then must land in its own store.
		Object before = MIDletBridge.getCurrentMIDlet();
		if (before instanceof Game) {
			((Game) before).destroyApp(true);
		}
		Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "Game"});
		// Waits for a new Game, not the one destroyed above.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Game && MIDletBridge.getCurrentMIDlet() != before);
		game = (Game) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> current() instanceof GameCanvas);
		canvas = (GameCanvas) current();
		// KEY_NUM5 goes only after loading is done. The phone then waits until the canvas has
		// given way to the next screen.
		waitFor(() -> canvas.loadDone);
		canvas.keyPressed(GameCanvas.KEY_NUM5);
		waitFor(() -> current() != canvas);
	}

	/** Deletes the record files that a phone started with rms "file" keeps. */
	static void wipeFiles() {
		// A phone started with rms "file" keeps its records under this folder; all of it is
		// deleted.
		wipe(new java.io.File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void wipe(java.io.File file) {
		java.io.File[] files = file.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		for (int i = 0; files != null && i < files.length; i++) {
			wipe(files[i]);
		}
		// Children go first because File.delete does not remove a directory that still has
		// entries.
		file.delete();
	}

	/** Names the user on the first start's name form, which leads to the status screen. */
	void firstStart(String name) throws Exception {
		type(name);
		command("Select");
	}

	/** From the status screen, opens this row of the main menu. */
	void openRow(int row) throws Exception {
		command("Select");
		select(row);
	}

	/** Counts this many of today's minutes as trained earlier, as the result screen keeps them. */
	void trainedEarlierToday(int minutes) {
		// Today's date marks the kept minutes as today's, so they count against today's budget.
		canvas.profile.leftDate = DateUtil.today();
		// Kept in milliseconds: 14 minutes is 840000.
		canvas.profile.elapsedToday = minutes * 60 * 1000;
	}

	/** Does the exercise of the current page once: Start, both pickers and the countdown. */
	void exercise() throws Exception {
		command("Start");
		command("Select");
		finishCountdown();
		command("Select");
	}

	/** Lets the running countdown's remaining seconds tick at once, as its timer would. */
	void finishCountdown() throws Exception {
		StudyController study = canvas.studyController;
		// No tick starts after this; one already running ends before the empty task runs, or
		// is the last and opens the speed picker itself.
		study.countdownTask.cancel();
		AtomicBoolean idle = new AtomicBoolean();
		try {
			study.timer.schedule(new TimerTask() {
				public void run() {
					idle.set(true);
				}
			}, 0);
		} catch (IllegalStateException stopped) {
			// The last tick has stopped the timer.
		}
		// Either the empty task ran, so no tick is in progress, or the last tick has already
		// opened the speed picker.
		waitFor(() -> idle.get() || current() == study.speedScreen);
		// With the timer stopped, only the manual runs below tick.
		study.timer.cancel();
		// Each run is one tick. The loop ends once a tick moves the controller out of state 2.
		while (study.state == 2) {
			study.countdownTask.run();
		}
		// Lets the screen set by the last tick land before the caller reads it.
		onEventThread(() -> { });
	}

	Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}

	/** Fires the command with this label (or, for null, the Back command) on the current screen. */
	void command(String label) throws Exception {
		Displayable screen = current();
		// MIDP has no public way to list a screen's commands, so the emulator's getCommands is
		// called by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = (Vector) commands.invoke(screen);
		for (int i = 0; i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
			// The first match wins. A null label matches the first command of type BACK.
			if (label == null ? c.getCommandType() == Command.BACK : label.equals(c.getLabel())) {
				fire(c, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen.getTitle());
	}

	/** Picks a row of the current list. */
	void select(int row) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(row, true);
		// A list pick arrives as List.SELECT_COMMAND, as on the device.
		fire(List.SELECT_COMMAND, list);
	}

	/** Delivers the command on the host's event thread, as a key press does, and waits for the screen it shows. */
	private void fire(Command c, Displayable screen) throws Exception {
		Method getter = Displayable.class.getDeclaredMethod("getCommandListener");
		getter.setAccessible(true);
		CommandListener listener = (CommandListener) getter.invoke(screen);
		onEventThread(() -> listener.commandAction(c, screen));
	}

	interface Task {
		void run() throws Exception;
	}

	/** Runs the task on the host's event thread and waits for it and for the screen it shows. */
	void onEventThread(Task task) throws Exception {
		Throwable[] thrown = new Throwable[1];
		serially(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				// Caught on the event thread and rethrown below, so the failure reaches the test
				// thread.
				thrown[0] = t;
			}
		});
		// setCurrent queues the switch behind the task, so an empty task after it sees it land.
		// Once the MIDlet has ended there is no screen to wait for.
		if (MIDletBridge.getCurrentMIDlet() == game) {
			serially(() -> { });
		}
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	private void serially(Runnable task) throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		Display.getDisplay(game).callSerially(() -> {
			task.run();
			done.set(true);
		});
		// Bounded by waitFor's 20 seconds.
		waitFor(done::get);
	}

	/** Presses the key of this game action on the current screen, as the host delivers it. */
	void press(int action) throws Exception {
		Displayable screen = current();
		Method key = Displayable.class.getDeclaredMethod("keyPressed", int.class);
		key.setAccessible(true);
		// The game action becomes this device's key code through the canvas.
		onEventThread(() -> key.invoke(screen, canvas.getKeyCode(action)));
	}

	/** Types into the first text field of the current form. */
	void type(String text) {
		textField(0).setString(text);
	}

	TextField textField(int n) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			// Only text fields count down n, so textField(1) is the second text field even with
			// other items between.
			if (form.get(i) instanceof TextField && n-- == 0) {
				return (TextField) form.get(i);
			}
		}
		throw new AssertionError("no text field on " + text());
	}

	String title() {
		return current().getTitle();
	}

	/** Picks an entry of the n-th choice group of the current form. */
	void choose(int n, int entry) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof ChoiceGroup && n-- == 0) {
				((ChoiceGroup) form.get(i)).setSelectedIndex(entry, true);
				return;
			}
		}
		throw new AssertionError("no choice group");
	}

	/** The title and every text on the current screen, a line each. */
	String text() {
		Displayable screen = current();
		StringBuffer text = new StringBuffer(String.valueOf(screen.getTitle()));
		if (screen instanceof Form) {
			Form form = (Form) screen;
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				if (item instanceof StringItem) {
					text.append('\n').append(((StringItem) item).getText());
				}
			}
		} else if (screen instanceof List) {
			for (int i = 0; i < ((List) screen).size(); i++) {
				text.append('\n').append(((List) screen).getString(i));
			}
		}
		return text.toString();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		// Polls every 20 ms and fails after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
