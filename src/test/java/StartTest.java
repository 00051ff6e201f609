/*
 * Walks a first start: an empty name keeps the name form, a given name leads to the greeting with
 * no trained days, and Select opens the main menu with its seven rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartAsksForTheNameThenGreetsAndOpensTheMenu() throws Exception {
		Phone phone = new Phone();
		assertTrue(phone.text(), phone.text().startsWith("Fitness Trainer\nHello - welcome"));

		phone.type("");
		phone.command("Select");
		assertEquals("", phone.textField(0).getString());

		phone.type("Anna");
		phone.command("Select");
		assertTrue(phone.text(), phone.text().contains("Hello, Anna - welcome"));
		assertTrue(phone.text(), phone.text().contains("You have trained on 0 days."));

		phone.command("Select");
		// The menu is a plain List, not a subclass of it.
		assertSame(List.class, phone.current().getClass());
		assertEquals("Fitness Trainer\nDaily workout\nFree training\nTips and quiz\nStatistics\n"
				+ "Profile\nAbout\nExit", phone.text());
	}
}
