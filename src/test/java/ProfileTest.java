/*
 * Checks the Profile list: the name, days and minutes forms and the reset, and that the status
 * screen and the daily workout use the new values. chosen reads the selected entry of the first
 * choice group on the current form, where the days and minutes forms keep their one choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ProfileTest {
	private static int chosen(Phone phone) {
		return ((ChoiceGroup) ((Form) phone.current()).get(0)).getSelectedIndex();
	}

	@Test
	public void nameDaysAndMinutesChangeAndAreUsedByStatusAndWorkout() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		// Row 4 of the menu opens Profile.
		phone.openRow(4);
		assertEquals("Profile\nName\nDays per week\nMinutes per day\nReset", phone.text());

		phone.select(0);
		assertEquals("Anna", phone.textField(0).getString());
		// An empty name is refused: Select keeps the Name form with the old name in it.
		phone.type("");
		phone.command("Select");
		assertEquals("Name", phone.title());
		assertEquals("Anna", phone.textField(0).getString());
		// A key reaches the form shown again as on a phone.
		phone.press(Canvas.DOWN);
		phone.type("Ben");
		phone.command("Select");

		phone.select(1);
		assertEquals(0, chosen(phone));
		// Days entry 5 shows as a goal of 7 workouts a week, and minutes entry 3 as 60:00 left
		// today, or 59:xx once the workout page has run a second.
		phone.choose(0, 5);
		phone.command("Select");
		phone.select(2);
		phone.choose(0, 3);
		phone.command("Select");
		phone.select(1);
		assertEquals(5, chosen(phone));
		// Reopening each form shows the saved choice; Back leaves it as it was.
		phone.command(null);
		phone.select(2);
		assertEquals(3, chosen(phone));
		phone.command(null);

		phone.command(null);
		phone.command(null);
		assertTrue(phone.text(), phone.text().contains("Hello, Ben - welcome"));
		assertTrue(phone.text(), phone.text().endsWith("Your goal: 7 workouts a week."));

		phone.openRow(0);
		// With days and minutes already set, only the Level form stands before the workout page.
		phone.command("Select");
		assertTrue(phone.title(), phone.title().matches("Do \\d+ repetitions"));
		phone.command(null);
		assertTrue(phone.text(), phone.text().matches("(?s).*Time left today: (60:00|59:\\d\\d) min\\..*"));
	}

	@Test
	public void resetDeletesEverythingAndTheNextWorkoutStartsAfresh() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		// Trained minutes and one pass through the level, minutes and days forms leave records and
		// settings for the reset to delete.
		phone.trainedEarlierToday(14);
		phone.openRow(0);
		phone.command("Select");
		phone.command("Select");
		phone.command("Select");
		phone.command(null);
		phone.command("Select");
		phone.select(4);
		phone.select(3);
		assertEquals("Reset\nDelete all records and settings?", phone.text());
		// Confirming the reset brings back the name form, empties the record store and leaves no
		// trained day.
		phone.command("Select");

		assertTrue(phone.text(), phone.text().startsWith("Fitness Trainer\nHello - welcome"));
		phone.firstStart("Ben");
		assertEquals("Fitness Trainer\nHello, Ben - welcome to your daily workout!\nYou have trained on 0 days.\n",
				phone.text());
		assertEquals(0, phone.canvas.profile.store.getNumRecords());

		phone.openRow(0);
		assertEquals("Level", phone.title());
		phone.command("Select");
		assertEquals("Minutes per day", phone.title());
		// After the reset the minutes form starts at its first entry, which gives 15 minutes a day
		// and writes durDaily again.
		assertEquals(0, chosen(phone));
		phone.command("Select");
		phone.command("Select");
		assertTrue(phone.title(), phone.title().matches("Do \\d+ repetitions"));
		assertEquals(15, phone.canvas.profile.dailyMinutes);
		assertFalse(phone.game.getProperty("durDaily") == null);
	}
}
