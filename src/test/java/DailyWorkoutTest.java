import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;

public class DailyWorkoutTest {
	/** Opens the daily workout on a first start, through the level, minutes and days forms. */
	private static StudyController firstWorkout(Phone phone, int intensity, int speed) throws Exception {
		phone.openRow(0);
		assertEquals("Level", phone.title());
		// Intensity entry 0 gives repetitions from 50, and entry 2 gives them from 150.
		phone.choose(0, intensity);
		phone.choose(1, speed);
		phone.command("Select");
		assertEquals("Minutes per day", phone.title());
		phone.command("Select");
		assertEquals("Days per week", phone.title());
		phone.command("Select");
		return phone.canvas.studyController;
	}

	private static String repetitions(float intensity, int item) {
		// Same count as the screen shows: the intensity over the item's first table value, cut to
		// an int.
		return "Do " + (int) (intensity / ItemCatalog.itemTable[(item - 1001) / 100][(item - 1001) % 100][0])
				+ " repetitions";
	}

	/** A stopped timer takes no more tasks. */
	private static void assertStopped(Timer timer) {
		// java.util.Timer throws IllegalStateException on schedule once it has been cancelled.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void workoutShowsPagesPickersAndCountdownAndKeepsTheTimeForLater() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		StudyController study = firstWorkout(phone, 0, 2);
		int item = study.itemIndex;
		// All groups start at the same level, so the tie goes to the first group.
		assertTrue(item + "", item >= 1001 && item <= 1005);
		assertSame(study.canvas, phone.current());
		assertEquals(repetitions(50, item), phone.title());

		phone.command("Text");
		assertEquals(repetitions(50, item) + "\n" + phone.game.getText(item), phone.text());
		phone.command("Image");
		assertSame(study.canvas, phone.current());

		phone.command("Start");
		assertEquals("Intensity", phone.title());
		phone.command("Select");
		assertEquals("Go!", phone.title());
		// The countdown runs for the catalog's seconds for this item.
		assertEquals(study.catalog.getSeconds(item), study.countdownTask.totalSeconds);
		// Back leaves the countdown stopped, and Back on the result screen starts it again.
		Timer left = study.timer;
		phone.command(null);
		assertEquals("Daily workout", phone.title());
		assertStopped(left);
		phone.command(null);
		assertEquals("Go!", phone.title());
		// waitFor gives up after 20 seconds, so the item's countdown must finish within that.
		Phone.waitFor(() -> "Speed".equals(phone.title()));
		phone.command("Select");
		// The countdown's last tick stops its timer, so no tick opens the speed picker again.
		assertStopped(study.timer);
		// Leaves time for any stray tick to fire and change the screen.
		Thread.sleep(2000);
		assertSame(study.canvas, phone.current());
		// One set done, so the page is on its second set of the same item.
		assertEquals(2, study.repeat);
		assertEquals(item, study.itemIndex);

		phone.command(null);
		// Today's budget is 15 minutes by default, so the time left reads at most 15:00.
		assertTrue(phone.text(), phone.text().matches("Daily workout\nTime left today: 1?\\d:\\d\\d min.\n"
				+ "Done so far: \\d\\.\\d%"));
		phone.command(null);
		assertSame(study.canvas, phone.current());

		phone.command(null);
		phone.command("Select");
		phone.command(null);
		assertTrue(phone.text(), phone.text().matches("(?s).*\nTime left today: 1?\\d:\\d\\d min. "
				+ "You have trained on 0 days\\..*"));
	}

	@Test
	public void theDailyMinutesLessFiveEndTheWorkoutAndRecordTheDay() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		// Eleven of today's minutes were kept from earlier, past the fifteen less five.
		phone.trainedEarlierToday(11);
		StudyController study = firstWorkout(phone, 1, 1);
		int item = study.itemIndex;
		// Every set of the item is done in turn, and the item stays the same until the last set.
		for (int repeat = 1; repeat <= study.catalog.getSets(item); repeat++) {
			assertEquals(item, study.itemIndex);
			phone.exercise();
		}
		assertEquals("Well done!", phone.title());
		phone.command("Select");
		phone.command(null);
		assertTrue(phone.text(), phone.text().contains("You have trained on 1 day:\ntoday.\n"));
	}

	@Test
	public void leavingAtNinetyPercentRecordsTheDay() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		// 14 of the default 15 minutes is over 90 percent, so leaving at once still counts the
		// day.
		phone.trainedEarlierToday(14);
		firstWorkout(phone, 1, 1);
		phone.command(null);
		assertTrue(phone.text(), phone.text().endsWith("\nAlmost done: today counts as trained."));
		phone.command("Select");
		phone.command(null);
		assertTrue(phone.text(), phone.text().contains("You have trained on 1 day:\ntoday.\n"));
	}

	@Test
	public void aNewDayStartsFromTheLastDaysLevels() throws Exception {
		Phone.wipeFiles();
		Phone phone = new Phone("file");
		phone.firstStart("Anna");
		firstWorkout(phone, 2, 1);
		WorkoutStore store = phone.canvas.profile;
		// The next start reads the levels' record and the minutes and days that the last forms saved.
		Phone.waitFor(() -> store.store.getNumRecords() == 1 && "2".equals(phone.game.getProperty("timesWeekly"))
				&& "15".equals(phone.game.getProperty("durDaily")));
		// Destroying saves the settings before the next phone starts.
		phone.game.destroyApp(true);
		try {
			// The next start sees tomorrow. The finally block restores today for the tests that
			// follow, since dayOffset is static.
			DateUtil.dayOffset = 1;
			Phone next = new Phone("file");
			next.openRow(0);
			int item = next.canvas.studyController.itemIndex;
			// Level entry 2 from the day before carries over, giving repetitions from 150.
			assertEquals(repetitions(150, item), next.title());
		} finally {
			DateUtil.dayOffset = 0;
		}
	}
}
