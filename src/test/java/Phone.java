import java.lang.reflect.Method;
import java.util.Vector;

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

	/** Starts Game as the host does, and skips the loading screen with a key once it has loaded. */
	Phone() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "Game"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Game);
		game = (Game) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> current() instanceof GameCanvas);
		final GameCanvas canvas = (GameCanvas) current();
		waitFor(() -> canvas.loadDone);
		canvas.keyPressed(GameCanvas.KEY_NUM5);
		waitFor(() -> current() != canvas);
	}

	Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}

	/** Fires the command with this label (or, for null, the Back command) on the current screen. */
	void command(String label) throws Exception {
		Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = (Vector) commands.invoke(screen);
		for (int i = 0; i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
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
		fire(List.SELECT_COMMAND, list);
	}

	/** Delivers the command on the host's event thread, as a key press does, and waits for the screen it shows. */
	private void fire(Command c, Displayable screen) throws Exception {
		Method getter = Displayable.class.getDeclaredMethod("getCommandListener");
		getter.setAccessible(true);
		CommandListener listener = (CommandListener) getter.invoke(screen);
		Throwable[] thrown = new Throwable[1];
		onEventThread(() -> {
			try {
				listener.commandAction(c, screen);
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		onEventThread(() -> { });
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	void onEventThread(Runnable task) throws Exception {
		boolean[] done = new boolean[1];
		Display.getDisplay(game).callSerially(() -> {
			task.run();
			done[0] = true;
		});
		waitFor(() -> done[0]);
	}

	/** Types into the first text field of the current form. */
	void type(String text) {
		textField(0).setString(text);
	}

	TextField textField(int n) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField && n-- == 0) {
				return (TextField) form.get(i);
			}
		}
		throw new AssertionError("no text field " + n);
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
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
