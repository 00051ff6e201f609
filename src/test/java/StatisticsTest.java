/*
 * Checks the Statistics list: the history and graph of each group's intensity and speed, the body
 * values entered on chosen days, the checks of the entry form, and date order across a day number
 * whose low byte is 0x80. DateUtil.dayOffset moves the day that DateUtil.today returns, so entries
 * can be dated other days; the After method sets it back to zero so later tests see the real date.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class StatisticsTest {
	@After
	public void backToToday() {
		DateUtil.dayOffset = 0;
	}

	/** Opens the statistics on a first start. */
	private static Phone statistics() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		phone.openRow(3);
		return phone;
	}

	/** Types the three values into the entry form and confirms them. */
	private static void enter(Phone phone, String... values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			phone.textField(i).setString(values[i]);
		}
		phone.command("Select");
	}

	/** From the statistics list, enters the three values on the day this many days from today. */
	private static void enterOn(Phone phone, int day, String... values) throws Exception {
		DateUtil.dayOffset = day;
		// Row 5 of the statistics list opens the entry form for weight, body fat and waist.
		phone.select(5);
		enter(phone, values);
	}

	@Test
	public void groupsShowHistoryAndGraphOfEachSeriesAndTheBodyValues() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		// Two days back, a free training run with intensity entry 2 and speed entry 0 adds to the
		// history of the first group.
		DateUtil.dayOffset = -2;
		phone.openRow(1);
		phone.choose(0, 2);
		phone.choose(1, 0);
		phone.command("Select");
		phone.command(null);
		phone.select(3);
		assertEquals("Statistics\nArms and shoulders\nLegs\nBack and stomach\nStretching\nBody values\n"
				+ "Enter values", phone.text());
		enterOn(phone, -2, "80", "25", "90");
		enterOn(phone, 0, "78", "24", "88");
		short today = DateUtil.today();

		phone.select(0);
		assertEquals("Intensity - Arms and shoulders", phone.title());
		HistoryCanvas history = (HistoryCanvas) phone.current();
		// data[0] holds the day numbers and data[1] the values, here intensity 15 on today - 2 and
		// on today.
		assertEquals("[" + (today - 2) + ", " + today + "]", Arrays.toString(history.data[0]));
		assertEquals("[15, 15]", Arrays.toString(history.data[1]));
		// The history opens on its last entry; two DOWN presses stop at 0 and two UP presses stop
		// at 1, so the index stays inside the list.
		assertEquals(1, history.index);
		phone.press(Canvas.DOWN);
		phone.press(Canvas.DOWN);
		assertEquals(0, history.index);
		phone.press(Canvas.UP);
		phone.press(Canvas.UP);
		assertEquals(1, history.index);

		phone.command("Graph");
		assertEquals("Intensity - Arms and shoulders", phone.title());
		GraphCanvas graph = (GraphCanvas) phone.current();
		// The graph window starts with both days and RIGHT narrows it to one; each window is
		// painted on an offscreen 176 by 200 image so a drawing error would fail the test.
		assertEquals(2, graph.window[0].length);
		graph.paint(Image.createImage(176, 200).getGraphics());
		phone.press(Canvas.RIGHT);
		assertEquals(1, graph.window[0].length);
		graph.paint(Image.createImage(176, 200).getGraphics());

		phone.command("Speed");
		assertEquals("Speed - Arms and shoulders", phone.title());
		// Speed values are stored as 75 and the list shows them with a scale of 0.01.
		assertEquals("[75, 75]", Arrays.toString(((GraphCanvas) phone.current()).samples[1]));
		phone.command("List");
		assertEquals("[75, 75]", Arrays.toString(((HistoryCanvas) phone.current()).data[1]));
		assertEquals(0.01f, ((HistoryCanvas) phone.current()).scale, 0);
		phone.command("Intensity");
		assertEquals("Intensity - Arms and shoulders", phone.title());
		phone.command(null);

		phone.select(4);
		assertEquals("Body values", phone.title());
		// Body values are kept as ten times the entry: 80 kg is 800, 25 % is 250, 90 cm is 900.
		// The commands switch series, and the graph opens on the series the list showed.
		assertEquals("[800, 780]", Arrays.toString(((HistoryCanvas) phone.current()).data[1]));
		phone.command("Body fat (%)");
		assertEquals("[250, 240]", Arrays.toString(((HistoryCanvas) phone.current()).data[1]));
		phone.command("Waist (cm)");
		assertEquals("[900, 880]", Arrays.toString(((HistoryCanvas) phone.current()).data[1]));
		phone.command("Graph");
		assertEquals("[900, 880]", Arrays.toString(((GraphCanvas) phone.current()).samples[1]));
		phone.command("Body values");
		assertEquals("[800, 780]", Arrays.toString(((GraphCanvas) phone.current()).samples[1]));
		phone.command(null);
		assertEquals("Statistics", phone.title());
	}

	@Test
	public void theEntryFormWantsTheFirstValueAboveZeroAndKeepsBadInput() throws Exception {
		Phone phone = statistics();
		phone.select(5);
		phone.type("72");
		// Back keeps the typed 72 for the next time the form opens.
		phone.command(null);
		assertEquals("Statistics", phone.title());
		phone.select(5);
		assertEquals("72", phone.textField(0).getString());
		// A first value of 0 or a negative second value keeps the form and what was typed; a first
		// value above zero with zeros after it is saved.
		enter(phone, "0", "5", "5");
		assertEquals("Weight (kg)", phone.title());
		assertEquals("0", phone.textField(0).getString());
		assertEquals("5", phone.textField(1).getString());

		enter(phone, "70", "-1", "5");
		assertEquals("Weight (kg)", phone.title());
		assertEquals("-1", phone.textField(1).getString());

		enter(phone, "70", "0", "0");
		assertEquals("Statistics", phone.title());
		phone.select(4);
		assertEquals("[700]", Arrays.toString(((HistoryCanvas) phone.current()).data[1]));
		phone.command("Body fat (%)");
		assertEquals("[0]", Arrays.toString(((HistoryCanvas) phone.current()).data[1]));
	}

	@Test
	public void daysOnBothSidesOfA0x80LowByteStayInDateOrder() throws Exception {
		Phone phone = statistics();
		int today = DateUtil.today();
		// The offsets put the two entries on days 0x207f and 0x2080, that is 8319 and 8320, which
		// must be listed in that order.
		enterOn(phone, 0x207f - today, "70", "20", "80");
		enterOn(phone, 0x2080 - today, "71", "21", "81");
		DateUtil.dayOffset = 0;
		phone.select(4);
		HistoryCanvas history = (HistoryCanvas) phone.current();
		assertEquals("[8319, 8320]", Arrays.toString(history.data[0]));
		assertEquals("[700, 710]", Arrays.toString(history.data[1]));
	}
}
