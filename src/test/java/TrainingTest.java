/*
 * Checks free training, the tips and quiz pages and the demo pages. An exercise item's group is
 * (item - 1001) / 100, so item 1203 belongs to the third category of the list. Tips are drawn from
 * items 1401 to 1408 and quiz questions from 1501 to 1505.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class TrainingTest {
	@Test
	public void freeTrainingGivesExercisesOfTheChosenCategoryWithNoDailyLimit() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		phone.openRow(1);
		phone.command("Select");
		StudyController study = phone.canvas.studyController;
		for (int category = 0; category < 3; category++) {
			assertEquals("Free training\nArms and shoulders\nLegs\nBack and stomach", phone.text());
			phone.select(category);
			int item = study.itemIndex;
			assertEquals(category, (item - 1001) / 100);
			assertTrue(phone.title(), phone.title().matches("Do \\d+ repetitions"));
			// After every set of the item, the canvas stays on a new first set of the same
			// category, so no daily limit ends free training.
			for (int repeat = 1; repeat <= study.catalog.getSets(item); repeat++) {
				phone.exercise();
			}
			assertSame(study.canvas, phone.current());
			assertEquals(1, study.repeat);
			assertEquals(category, (study.itemIndex - 1001) / 100);
			phone.command(null);
		}
		phone.command(null);
		assertEquals("Fitness Trainer", phone.title());
		assertEquals("Daily workout", phone.text().split("\n")[1]);
	}

	@Test
	public void tipsAndQuizShowFiveDistinctPagesEachAndReturnToTheList() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		phone.openRow(2);
		StudyController study = phone.canvas.studyController;
		assertEquals("Tips and quiz\nTips\nQuiz", phone.text());

		phone.select(0);
		assertEquals("Tips", phone.title());
		for (int page = 0; page < 5; page++) {
			// Each of the five tip pages is an item from 1401 to 1408, and five different texts
			// show that none repeats.
			assertTrue(study.quizItems[page] >= 1401 && study.quizItems[page] <= 1408);
		}
		HashSet<String> tips = new HashSet<String>();
		for (int page = 0; page < 5; page++) {
			tips.add(phone.text());
			phone.command("Next");
		}
		assertEquals(5, tips.size());
		// Next on the fifth page returns to quizList, and so does Previous on the first.
		assertSame(study.quizList, phone.current());

		phone.select(0);
		phone.command("Previous");
		assertSame(study.quizList, phone.current());

		phone.select(1);
		assertSame(study.canvas, phone.current());
		assertEquals("Quiz", phone.title());
		int[] quiz = study.quizItems.clone();
		Arrays.sort(quiz);
		// The quiz uses every one of the items 1501 to 1505, in any order.
		assertEquals("[1501, 1502, 1503, 1504, 1505]", Arrays.toString(quiz));
		HashSet<String> questions = new HashSet<String>();
		for (int page = 0; page < 5; page++) {
			phone.command("Text");
			questions.add(phone.text());
			phone.command("Next");
		}
		assertEquals(5, questions.size());
		assertSame(study.quizList, phone.current());
		phone.command(null);
		assertEquals("Fitness Trainer", phone.title());
	}

	@Test
	public void theDemoWrapsRoundAndGoesBackToTheCaller() throws Exception {
		Phone phone = new Phone();
		phone.firstStart("Anna");
		// Event 3 opens the demo at item 1001; 23 Nexts reach 1505, one more wraps to 1001, and
		// Back returns to the status screen it was started from.
		phone.onEventThread(() -> phone.canvas.studyController.onEvent(phone.canvas, 3));
		assertEquals("Demo 1001", phone.title());
		String last = null;
		for (int page = 1; page < 24; page++) {
			phone.command("Next");
			last = phone.title();
		}
		assertEquals("Demo 1505", last);
		phone.command("Next");
		assertEquals("Demo 1001", phone.title());
		phone.command(null);
		assertTrue(phone.text(), phone.text().contains("Hello, Anna"));
	}
}
