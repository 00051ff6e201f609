/*
 * Drives the MIDlet through Phone to check where the About and Exit screens lead, what a
 * file-backed restart keeps, and how the canvas states and options behave. Each test builds a new
 * Phone, whose constructor destroys the previous Game first, so no screens carry over between
 * tests; only dataSurvivesARestart clears and reuses the record files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AppTest {
	@Test
	public void aboutReturnsToWhereItWasOpened() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		phone.command("About");
		// The About page's text is entry 200 of the string table, so this check follows the string
		// file rather than fixed words.
		assertTrue(phone.text(), phone.text().startsWith("About\n" + phone.game.getString(200)));
		// Opened from the status screen, About returns there on Select, which greets the user by
		// name.
		phone.command("Select");
		assertTrue(phone.text(), phone.text().contains("Hello, Anna"));

		// Opened from menu row 5 instead, Back on the same page returns to the menu, whose first
		// row is "Daily workout".
		phone.openRow(5);
		assertEquals("About", phone.title());
		phone.command(null);
		assertEquals("Daily workout", phone.text().split("\n")[1]);
	}

	@Test
	public void exitAsksAndBackReturnsToTheMenu() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		phone.command("Exit");
		assertEquals("Exit\nDo you really want to exit?", phone.text());
		phone.command(null);
		assertEquals("Daily workout", phone.text().split("\n")[1]);

		// Row 6 of the menu is Exit; confirming it ends the MIDlet, so the host no longer holds
		// this game.
		phone.select(6);
		assertEquals("Exit", phone.title());
		phone.command("Select");
		assertNotSame(phone.game, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void dataSurvivesARestart() throws Exception {
		Phone.wipeFiles();
		Phone phone = new Phone("file");
		phone.firstStart("Anna");
		// 28 of the 30 minutes chosen below count as done, and the next start shows today as a
		// trained day.
		phone.trainedEarlierToday(28);
		phone.openRow(0);
		phone.choose(0, 2);
		phone.command("Select");
		phone.choose(0, 1);
		phone.command("Select");
		phone.choose(0, 3);
		phone.command("Select");
		phone.command(null);
		phone.command("Select");
		phone.select(6);
		phone.command("Select");

		// A second Phone on the same files reads the saved name, the trained day, the weekly goal
		// and the minutes.
		Phone next = new Phone("file");
		assertEquals("Fitness Trainer\nHello, Anna - welcome to your daily workout!\n"
				+ "You have trained on 1 day:\ntoday.\nYour goal: 5 workouts a week.", next.text());
		next.openRow(0);
		int item = next.canvas.studyController.itemIndex;
		// The item's group is (item - 1001) / 100 and its entry the remainder, so item 1203 reads
		// itemTable[2][2].
		assertEquals("Do " + (int) (150 / ItemCatalog.itemTable[(item - 1001) / 100][(item - 1001) % 100][0])
				+ " repetitions", next.title());
		assertEquals(30, next.canvas.profile.dailyMinutes);
	}

	@Test
	public void theCanvasScreensOpenAndSoundExcludesVibration() throws Exception {
		Phone phone = new Phone();
		GameCanvas canvas = phone.canvas;
		String[] titles = {"High scores", "Help", "Credits", "Options"};
		// States 3 to 6 give the four titles in order; s exists because the lambda needs an
		// effectively final copy.
		for (int state = 3; state <= 6; state++) {
			int s = state;
			phone.onEventThread(() -> canvas.setState(s));
			assertEquals(titles[state - 3], phone.title());
		}
		assertEquals("Options\nSound\nVibration\nMusic", phone.text());
		// Asking for sound and vibration together keeps sound and clears vibration, and turning
		// vibration on clears sound.
		phone.onEventThread(() -> canvas.applyOptions(new boolean[] {true, true, true}));
		assertEquals("[true, false, true]", Arrays.toString(canvas.getOptions()));
		phone.onEventThread(() -> canvas.setOptionAndRefresh(canvas.vibrateIndex, true));
		assertEquals("[false, true, true]", Arrays.toString(canvas.getOptions()));
		assertSame(canvas.menu, phone.current());
	}
}
