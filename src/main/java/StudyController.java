/*
 * Runs the study screens of a phone app as a state machine: `state` names the screen now shown,
 * and `commandAction` branches on it to move to the next one. `onEvent` starts a session of type 0
 * to 3. Type 0 and 1 cycle through page, intensity picker, countdown and speed picker. Type 2
 * pages through five drawn quiz items, and type 3 steps through the fixed demo page list. The
 * fields `itemIndex`, `repeat`, `quizItems` and `startTime` carry progress between these calls. In
 * an untrained type 0 session, Back opens a result screen whose OK writes the day's elapsed time
 * or a trained day into `store`.
 */
import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.resource.Resource;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class StudyController
		implements CommandListener {
	Game game;
	/**
	 * Set by `onEvent` and cast to `GameCanvas` whenever a session is left, so the caller must
	 * pass an object of that type.
	 */
	Object owner;
	Display display;
	ItemCatalog catalog;
	Timer timer;
	SceneCanvas canvas;
	Form textForm;
	/**
	 * The meaning depends on the session type: a catalog item for types 0 and 1, a position in
	 * `quizItems` for type 2, and a position in `demoPages` for type 3.
	 */
	int itemIndex;
	/**
	 * One-based count of the current item's set, checked against `catalog.getSets` after each
	 * speed choice.
	 */
	int repeat;
	/**
	 * Five page ids drawn when a quiz is chosen; pages are shown as `quizItems[itemIndex]`.
	 */
	int[] quizItems;
	// 0 page, 1 intensity picker, 2 countdown, 3 speed picker, 4 category list,
	// 5 quiz list, 6 done, 7 level form, 8 result
	int state;
	/**
	 * The event code last passed to `onEvent`. It decides the captions, the commands offered and
	 * where Back leads.
	 */
	int sessionType;
	CountdownTask countdownTask;
	ScreenController screenController;
	/**
	 * Epoch milliseconds. On a resumed day it is moved back by the time already stored, so
	 * measured time continues across visits.
	 */
	long startTime;
	WorkoutStore store;
	int selectedCategory = 0;
	int selectedQuiz = 0;
	Command okCommand;
	Command backCommand;
	Command prevCommand;
	Command textCommand;
	Command imageCommand;
	Command nextCommand;
	Command startCommand;
	Command demoNextCommand;
	Command dummyCommand;
	TextBox animationBox;
	ChoiceGroup intensityLevelChoice;
	ChoiceGroup speedLevelChoice;
	ChoiceGroup speedChoice;
	ChoiceGroup intensityChoice;
	/**
	 * Computed by `showResult` and read when that screen's OK is pressed.
	 */
	long elapsed;
	long dailyLimit;
	float percent;
	/**
	 * Saved just before `showResult` so that Back on the result screen can return to the same
	 * state and screen.
	 */
	int previousState;
	Displayable previousScreen;
	Displayable levelScreen;
	Displayable doneScreen;
	Displayable categoryList;
	Displayable quizList;
	Displayable speedScreen;
	Displayable intensityScreen;
	Displayable blankScreen;
	StringItem timeItem;
	/**
	 * Twenty-four page ids. `demoNextCommand` steps through them and wraps from index 23 to 0.
	 */
	final int[] demoPages = { 1001, 1002,
			1003, 1004, 1005, 1101, 1102,
			1103, 1104, 1105, 1201, 1202,
			1203, 1204, 1205, 1301, 1302,
			1303, 1304, 1501, 1502, 1503,
			1504, 1505 };

	/**
	 * Commands are built before the screen factories because those factories attach `okCommand`
	 * and `backCommand` to the screens they return.
	 */
	public StudyController(Game game, Display display,
			ScreenController screenController, WorkoutStore storage) {
		this.game = game;
		this.display = display;
		catalog = new ItemCatalog(this.game, storage);
		this.screenController = screenController;
		store = storage;
		// Empty-label Back command, shared by every screen here; `commandAction` tells screens
		// apart by `state`, not by the command.
		backCommand = new Command("", Command.BACK, 10);
		startCommand = new Command(this.game.getText(407), Command.OK, 1, Resource.getCenterKeyIcon(1));
		prevCommand = new Command(this.game.getText(308), Command.SCREEN, 2, '<');
		okCommand = new Command(this.game.getText(306), Command.OK, 1, Resource.getCenterKeyIcon(1));
		nextCommand = new Command(this.game.getText(408), Command.OK, 1, '>');
		imageCommand = new Command(this.game.getText(334), Command.SCREEN, 4);
		textCommand = new Command(this.game.getText(333), Command.SCREEN, 4);
		demoNextCommand = new Command("Next", Command.SCREEN, 0);
		dummyCommand = new Command("", Command.SCREEN, 0, ' ');
		canvas = new SceneCanvas(game, this);
		// Lets up to four decimal digits be typed as a page number. It is handled before the
		// `state` switch in `commandAction`.
		animationBox = new TextBox("Animation", "1000", 4, TextField.DECIMAL);
		animationBox.setCommandListener(this);
		animationBox.addCommand(demoNextCommand);
		animationBox.addCommand(backCommand);
		levelScreen = createLevelScreen();
		doneScreen = createDoneScreen();
		categoryList = createCategoryList();
		quizList = createQuizList();
		speedScreen = createSpeedScreen();
		intensityScreen = createIntensityScreen();
		// Empty form that `showPage` shows while it rebuilds a page.
		blankScreen = new Form("");
		((Form) blankScreen).append("");
	}

	/**
	 * Swaps in new storage and builds a fresh catalog over it. The screen state and indices are
	 * left as they are.
	 */
	public void setSession(WorkoutStore storage) {
		store = storage;
		catalog = new ItemCatalog(game, storage);
	}

	public void start()
			throws IOException {
		canvas.loadScene();
	}

	/**
	 * Starts a session and stores `owner` and the session type. The level screen can call this
	 * again later with the same arguments.
	 */
	public void onEvent(Object owner, int eventCode) {
		this.owner = owner;
		sessionType = eventCode;
		// Demo sessions reset the levels to zero and show the first demo page without any stats
		// check.
		if (eventCode == 3) {
			catalog.initLevels(0, 0);
			itemIndex = 0;
			showPage(0);
		} else {
			// Quiz sessions (2) skip the stats check; others open the level screen when the
			// catalog is neither ready nor loadable, and its OK calls onEvent again.
			if (eventCode != 2
					&& !catalog.isReady()
					&& !catalog.loadStats()) {
				state = 7;
				display.setCurrent(levelScreen);
				return;
			}
			if (eventCode == 0) {
				// When the stored date is today, elapsed time resumes. For example, 600000 stored
				// milliseconds puts `startTime` ten minutes before now.
				if (store.leftDate == DateUtil.today()) {
					startTime = new Date().getTime() - store.elapsedToday;
				} else {
					startTime = new Date().getTime();
				}
				// A negative minute or count setting hands control to the screen controller, and
				// no round starts.
				if (store.dailyMinutes < 0
						|| store.weeklyCount < 0) {
					screenController.open(this, 2);
					return;
				}
				catalog.selectLowestLevel();
				itemIndex = catalog.pickItem();
				repeat = 1;
				showPage(0);
			} else if (eventCode == 1) {
				selectedCategory = 0;
				state = 4;
				display.setCurrent(categoryList);
			} else if (eventCode == 2) {
				selectedQuiz = 0;
				state = 5;
				display.setCurrent(quizList);
			}
		}
	}

	/**
	 * Same start as session type 0 in `onEvent`, but `startTime` is left unchanged.
	 */
	public void startRound() {
		catalog.selectLowestLevel();
		itemIndex = catalog.pickItem();
		repeat = 1;
		showPage(0);
	}

	public void showLevelScreen() {
		state = 7;
		display.setCurrent(levelScreen);
	}

	/**
	 * Quiz and category sessions return to their list; other sessions hand the display back to the
	 * owner canvas.
	 */
	private void goBack() {
		if (sessionType == 2) {
			state = 5;
			display.setCurrent(quizList);
		} else if (sessionType == 1) {
			state = 4;
			display.setCurrent(categoryList);
		} else {
			((GameCanvas) owner).redrawScreen();
		}
	}

	/**
	 * Sessions 0 and 1 advance through the intensity picker; others move to the next page.
	 */
	public void skip() {
		if (sessionType != 0
				&& sessionType != 1) {
			commandAction(nextCommand, null);
		} else {
			commandAction(startCommand, null);
		}
	}

	/**
	 * Synchronized, so command handling does not interleave with other synchronized calls on this
	 * controller, such as `skip`. The dummy command and the animation box are handled first, and
	 * every other command is dispatched by `state`.
	 */
	public synchronized void commandAction(javax.microedition.lcdui.Command cmd,
			Displayable source) {
		if (cmd == dummyCommand) {
			return;
		}
		if (source == animationBox) {
			if (cmd == demoNextCommand) {
				// The animation box holds a page number typed in; empty or non-numeric text leaves
				// the box shown.
				try {
					itemIndex = Integer.parseInt(animationBox.getString());
					showPage(0);
				} catch (NumberFormatException e) { }
			} else {
				((GameCanvas) owner).redrawScreen();
			}
			return;
		}
		switch (state) {
			case 0: {
				if (cmd == textCommand) {
					showPage(1);
				} else

				if (cmd == imageCommand) {
					showPage(0);
				} else if (cmd == startCommand) {
					showIntensityPicker();
				} else if (cmd == nextCommand) {
					// The next and previous commands are only added for quiz pages. Stepping past
					// either end of `quizItems` leaves the quiz.
					if (++itemIndex >= quizItems.length) {
						goBack();
					} else {
						showPage(0);
					}
				} else if (cmd == prevCommand) {
					if (--itemIndex < 0) {
						goBack();
					} else {
						showPage(0);
					}
				} else if (cmd == backCommand) {
					// An untrained type 0 session shows the time result before leaving, and Back
					// from there restores this page.
					if (sessionType == 0
							&& !store.isTrained()) {
						previousState = state;
						previousScreen = display.getCurrent();
						showResult();
					} else {
						goBack();
					}
				} else if (cmd == demoNextCommand) {
					// For example, index 23, the last demo page, moves to 24 and wraps to 0.
					++itemIndex;
					if (itemIndex >= demoPages.length) {
						itemIndex = 0;
					}
					showPage(0);
				} else {
					return;
				}
			}
				break;
			case 1: {
				if (cmd == okCommand) {
					int n = intensityChoice.getSelectedIndex();
					// The picker is reset to index 1 each time it opens, so confirming without
					// moving it makes no intensity change.
					if (n == 0) {
						// Intensity choices 0, 1 and 2 adjust the intensity by +1, 0 and -1.
						catalog.adjustIntensity(itemIndex, 1);
					} else if (n == 1) {
						catalog.adjustIntensity(itemIndex, 0);
					} else if (n == 2) {
						catalog.adjustIntensity(itemIndex, -1);
					}
					showCountdown();
				} else if (cmd == backCommand) {
					if (sessionType == 0
							&& !store.isTrained()) {
						previousState = state;
						previousScreen = display.getCurrent();
						showResult();
					} else {
						goBack();
					}
				} else {
					return;
				}
			}
				break;
			case 2: {
				if (cmd == backCommand) {
					// Leaving stops the countdown; Back on the result screen starts it again.
					timer.cancel();
					if (sessionType == 0
							&& !store.isTrained()) {
						previousState = state;
						showResult();
					} else {
						goBack();
					}
				}
			}
				break;
			case 3: {
				if (cmd == okCommand) {
					int n = speedChoice.getSelectedIndex();
					if (n == 0) {
						// Speed choices 0, 1 and 2 adjust the speed by +1, 0 and -1; every
						// confirmed choice counts as one repeat.
						catalog.adjustSpeed(itemIndex, 1);
					} else if (n == 1) {
						catalog.adjustSpeed(itemIndex, 0);
					} else if (n == 2) {
						catalog.adjustSpeed(itemIndex, -1);
					}
					++repeat;
					// After the last set, a new item is picked. Only an untrained type 0 session
					// checks the daily time first.
					if (repeat > catalog.getSets(itemIndex)) {
						if (sessionType != 0
								|| store.isTrained()) {
							repeat = 1;
							itemIndex = catalog.pickItem();
						} else {
							long curTime = new Date().getTime();
							// True once elapsed time is more than the daily minutes less five.
							// With 20 minutes, the day ends after more than 15 minutes. With 5 or
							// fewer minutes it is true as soon as any time has passed.
							if (startTime < curTime
									- (store.dailyMinutes
											- 5)
											* 60
											* 1000) {
								// The day is recorded at once and the done screen replaces the
								// next page, so `repeat` and `itemIndex` keep their last values.
								store.recordTrainedDay();
								state = 6;
								display.setCurrent(doneScreen);
								return;
							} else {
								catalog.selectLowestLevel();
								repeat = 1;
								itemIndex = catalog.pickItem();
							}
						}
					}
					showPage(0);
				} else if (cmd == backCommand) {
					if (sessionType == 0
							&& !store.isTrained()) {
						previousState = state;
						previousScreen = display.getCurrent();
						showResult();
					} else {
						goBack();
					}
				} else {
					return;
				}
			}
				break;
			case 4: {
				if (cmd == backCommand) {
					((GameCanvas) owner).redrawScreen();
				} else

				if (cmd == List.SELECT_COMMAND) {
					// List positions 0 to 2 map to the same catalog selection, and the chosen
					// category's first item is then shown.
					selectedCategory = ((List) source)
							.getSelectedIndex();
					if (selectedCategory == 0) {
						catalog.setSelected(0);
					} else if (selectedCategory == 1) {
						catalog.setSelected(1);
					} else if (selectedCategory == 2) {
						catalog.setSelected(2);
					}
					itemIndex = catalog.pickItem();
					repeat = 1;
					showPage(0);
				}
			}
				break;
			case 5: {
				if (cmd == backCommand) {
					((GameCanvas) owner).redrawScreen();
				} else

				if (cmd == List.SELECT_COMMAND) {
					selectedQuiz = ((List) source)
							.getSelectedIndex();
					// Quiz 0 draws from pages 1401 to 1408, and quiz 1 from 1501 to 1505, so quiz
					// 1 uses all five pages in random order.
					if (selectedQuiz < 2) {
						int cnt = selectedQuiz == 0 ? 8 : 5;
						int base = 1400 + selectedQuiz
								* 100;
						itemIndex = 0;
						Vector pool = new Vector();
						for (int idx = 1; idx <= cnt; ++idx) {
							pool.addElement(new int[] {
									idx });
						}
						// draw five distinct pages from the pool
						quizItems = new int[5];
						for (int idx = 0; idx < 5; ++idx) {
							// Each draw takes a pool slot from `Game.randomInt(pool.size() - 1)`
							// and removes it, so no page repeats within a quiz.
							int dice = Game
									.randomInt(pool.size() - 1);
							quizItems[idx] = base
									+ ((int[]) pool
											.elementAt(dice))[0];
							pool.removeElementAt(dice);
						}
						showPage(0);
					}
				}
			}
				break;
			case 6: {
				// OK and Back both end the session on the done screen.
				if (cmd == okCommand
						|| cmd == backCommand) {
					((GameCanvas) owner).redrawScreen();
				}
			}
				break;
			case 7: {
				if (cmd == okCommand) {
					// Choice indices 0, 1 and 2 become levels -1, 0 and 1. The default middle
					// choice gives 0.
					catalog.initLevels(
							intensityLevelChoice.getSelectedIndex() - 1,
							speedLevelChoice.getSelectedIndex() - 1);
					// Re-enters the session start with the stored owner and type, now with levels
					// set.
					onEvent(owner, sessionType);
				} else if (cmd == backCommand) {
					((GameCanvas) owner).redrawScreen();
				}
			}
				break;
			case 8: {
				if (cmd == okCommand) {
					store.leftDate = DateUtil.today();
					// Under 90 percent, the elapsed time is kept for a same-day resume through
					// `onEvent`. At 90 percent or more the time is cleared and a trained day is
					// recorded.
					if (percent < 90.0f) {
						store.elapsedToday = elapsed;
					} else {
						store.elapsedToday = 0L;
						store.recordTrainedDay();
					}
					store.requestSave();
					((GameCanvas) owner).redrawScreen();
				} else if (cmd == backCommand) {
					// Restores exactly the screen that opened the result, since showResult builds
					// a fresh form each time; a left countdown starts again.
					if (previousState == 2) {
						showCountdown();
					} else {
						state = previousState;
						display.setCurrent(previousScreen);
					}
				}
			}
		}
	}

	/**
	 * Builds a new form each time, comparing time used today with the daily minutes. It sets
	 * `elapsed`, `dailyLimit` and `percent` for the OK handler.
	 */
	private void showResult() {
		elapsed = new Date().getTime() - startTime;
		dailyLimit = store.dailyMinutes * 60 * 1000;
		Form screen = new Form(game.getText(310));
		screen.setCommandListener(this);
		screen.addCommand(okCommand);
		screen.addCommand(backCommand);
		StringBuffer buffer = new StringBuffer();
		// A zero daily limit takes this branch, because elapsed is never below zero, so the
		// division below never sees zero.
		if (elapsed >= dailyLimit) {
			buffer.append(game.getText(472));
			buffer.append(' ');
			buffer.append(DateUtil
					.formatTime(elapsed - dailyLimit));
			buffer.append(' ');
			buffer.append(game.getText(473));
			// An oversized percentage makes OK treat any over-limit result as a trained day.
			percent = 10000000.0f;
		} else {
			buffer.append(game.getText(474));
			buffer.append(' ');
			buffer.append(DateUtil
					.formatTime(dailyLimit - elapsed));
			buffer.append(' ');
			String tail = game.getText(475);
			if (tail != null) {
				buffer.append(tail);
			}
			// For example, 900000 ms of a 1200000 ms limit (20 minutes) gives 75 percent, which is
			// under 90, so the percentage text is shown.
			percent = (float) elapsed / (float) dailyLimit
					* 100.0f;
			buffer.append('\n');
			if (percent < 90.0f) {
				buffer.append(game.getText(476));
				buffer.append(' ');
				buffer.append(
						DateUtil.formatFloat(percent));
				buffer.append(game.getText(477));
			} else {
				buffer.append(game.getText(479));
			}
		}
		screen.append(buffer.toString());
		state = 8;
		display.setCurrent(screen);
	}

	/**
	 * Builds the form of two exclusive level choices that `state` 7 reads. Both start on the
	 * middle entry.
	 */
	private Displayable createLevelScreen() {
		Form screen = new Form(game.getText(406));
		screen.setCommandListener(this);
		screen.addCommand(okCommand);
		screen.addCommand(backCommand);
		screen.append(new StringItem("",
				game.getText(405)));
		intensityLevelChoice = new ChoiceGroup(
				game.getText(400), ChoiceGroup.EXCLUSIVE);
		intensityLevelChoice.setDefaultCommand(
				new Command(game.getText(307), Command.ITEM, 0,
						Resource.getCenterKeyIcon(
								1)));
		speedLevelChoice = new ChoiceGroup(
				game.getText(401), ChoiceGroup.EXCLUSIVE);
		speedLevelChoice.setDefaultCommand(
				new Command(game.getText(307), Command.ITEM, 0,
						Resource.getCenterKeyIcon(
								1)));
		// Appending in the order 404, 403, 402 fixes which text sits at each index, and so which
		// level offset it gives.
		intensityLevelChoice.append(game.getText(404), null);
		speedLevelChoice.append(game.getText(404), null);
		intensityLevelChoice.append(game.getText(403), null);
		speedLevelChoice.append(game.getText(403), null);
		intensityLevelChoice.append(game.getText(402), null);
		speedLevelChoice.append(game.getText(402), null);
		intensityLevelChoice.setSelectedIndex(1, true);
		speedLevelChoice.setSelectedIndex(1, true);
		screen.append(intensityLevelChoice);
		screen.append(speedLevelChoice);
		return screen;
	}

	/**
	 * Shows page `itemIndex` either on the canvas (mode 0) or as a text form (mode 1), with
	 * commands that depend on the session type. It ends with `state` set to 0.
	 */
	private void showPage(int mode) {
		try {
			// The blank form is shown first, and the canvas commands are stripped, so commands
			// from an earlier page do not pile up.
			display.setCurrent(blankScreen);
			if (textForm != null) {
				textForm.deleteAll();
			}
			canvas.removeCommand(textCommand);
			canvas.removeCommand(imageCommand);
			canvas.removeCommand(startCommand);
			canvas.removeCommand(nextCommand);
			canvas.removeCommand(prevCommand);
			canvas.removeCommand(backCommand);
			canvas.setCenterKeyIcon('>');
			String caption = null;
			Displayable target = null;
			int pageId;
			if (sessionType == 3) {
				pageId = demoPages[itemIndex];
				caption = "Demo "
						+ pageId;
			} else if (sessionType == 2) {
				// The caption text id is the hundreds base of the quiz's first page. For example,
				// 1403 gives 1400.
				caption = game.getText(
						quizItems[0]
								- quizItems[0]
										% 100);
				pageId = quizItems[itemIndex];
			} else {
				// For catalog sessions the item index itself serves as both the frame id and the
				// text id.
				pageId = itemIndex;
				caption = game.getText(321)
						+ " "
						+ catalog.getRepetitions(itemIndex)
						+ " "
						+ game.getText(322);
			}
			// pages of the 14xx range are shown as text only
			if (pageId / 100 == 14) {
				textForm = new Form(caption);
				StringItem tips = new StringItem(
						"", game.getText(pageId));
				tips.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
				textForm.append(tips);
				canvas.addCommand(imageCommand);
				target = textForm;
				// Recreated on every page so that the `==` checks in `commandAction` match the
				// instance attached to the current screen.
				nextCommand = new Command(
						game.getText(408), Command.OK, 1, '>');
				startCommand = new Command(
						game.getText(407), Command.OK, 1,
						Resource.getCenterKeyIcon(
								1));
			} else if (mode == 1) {
				textForm = new Form(caption);
				StringItem tips = new StringItem(
						"", game.getText(pageId));
				tips.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
				textForm.append(tips);
				textForm.addCommand(imageCommand);
				target = textForm;
				nextCommand = new Command(
						game.getText(408), Command.OK, 1, '>');
				startCommand = new Command(
						game.getText(407), Command.OK, 1,
						Resource.getCenterKeyIcon(
								1));
			} else {
				canvas.setTitle(caption);
				canvas.addCommand(textCommand);
				target = canvas;
				canvas.setFrame(pageId);
				// The canvas copies get priorities 3 and 5 instead of 1.
				nextCommand = new Command(
						game.getText(408), Command.OK, 3, '>');
				startCommand = new Command(
						game.getText(407), Command.OK, 5,
						Resource.getCenterKeyIcon(
								1));
			}
			// Demo pages offer next and back, quiz pages offer previous and next, and all other
			// pages offer start.
			if (sessionType == 3) {
				target.addCommand(demoNextCommand);
				target.addCommand(backCommand);
			} else {
				if (sessionType != 2) {
					target
							.addCommand(startCommand);
				} else {
					target
							.addCommand(prevCommand);
					target
							.addCommand(nextCommand);
				}
				target.addCommand(backCommand);
			}
			target.setCommandListener(this);
			state = 0;
			display.setCurrent(target);
		} catch (RuntimeException e) {
			display.setCurrent(new Alert(
					"setWoForm",
					e.toString(),
					null, AlertType.ALARM));
		}
	}

	private Displayable createIntensityScreen() {
		Form screen = new Form(game.getText(400));
		screen.setCommandListener(this);
		screen.append(new StringItem("",
				game.getText(450)));
		intensityChoice = new ChoiceGroup(
				"", ChoiceGroup.EXCLUSIVE);
		intensityChoice.setDefaultCommand(
				new Command(game.getText(307), Command.ITEM, 0,
						Resource.getCenterKeyIcon(
								1)));
		intensityChoice.append(game.getText(451), null);
		intensityChoice.append(game.getText(452), null);
		intensityChoice.append(game.getText(453), null);
		intensityChoice.setSelectedIndex(1, true);
		screen.append(intensityChoice);
		screen.addCommand(okCommand);
		screen.addCommand(backCommand);
		return screen;
	}

	/**
	 * Builds a new form on each call, showing the item's seconds as formatted time, and sets
	 * `state` to 2.
	 */
	private void showCountdown() {
		Form screen = new Form(game.getText(323));
		StringItem start = new StringItem(
				game.getText(323), "");
		start.setFont(
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		start.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
		screen.append(start);
		timeItem = new StringItem("", DateUtil
				.formatTime(catalog
						.getSeconds(itemIndex)
						* 1000));
		timeItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
		screen.append(timeItem);
		StringItem finish = new StringItem("",
				game.getText(324));
		finish.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
		screen.append(finish);
		state = 2;
		screen.addCommand(backCommand);
		screen.setCommandListener(this);
		display.setCurrent(screen);
		// A new Timer is needed because Back cancels the old one, and a cancelled
		// `java.util.Timer` accepts no new tasks. The task first runs at once and then every
		// second.
		timer = new Timer();
		countdownTask = new CountdownTask(this,
				catalog.getSeconds(itemIndex));
		try {
			timer.scheduleAtFixedRate(countdownTask, 0L,
					1000L);
		} catch (Exception e) {
			display.setCurrent(new Alert("timer",
					e.toString() + "\n"
							+ e.getMessage(),
					null, AlertType.ALARM));
		}
	}

	/**
	 * Resets the choice to the middle entry so that a plain OK keeps the speed unchanged.
	 */
	protected void showSpeedPicker() {
		speedChoice.setSelectedIndex(1, true);
		state = 3;
		display.setCurrent(speedScreen);
	}

	protected Displayable createSpeedScreen() {
		Form screen = new Form(game.getText(401));
		screen.setCommandListener(this);
		screen.append(new StringItem("",
				game.getText(455)));
		speedChoice = new ChoiceGroup(
				"", ChoiceGroup.EXCLUSIVE);
		speedChoice.setDefaultCommand(
				new Command(game.getText(307), Command.ITEM, 0,
						Resource.getCenterKeyIcon(
								1)));
		speedChoice.append(game.getText(456), null);
		speedChoice.append(game.getText(457), null);
		speedChoice.append(game.getText(458), null);
		speedChoice.setSelectedIndex(1, true);
		screen.append(speedChoice);
		screen.addCommand(okCommand);
		screen.addCommand(backCommand);
		return screen;
	}

	/**
	 * Resets the choice to the middle entry, which makes no intensity change, before showing the
	 * shared screen.
	 */
	protected void showIntensityPicker() {
		intensityChoice.setSelectedIndex(1, true);
		state = 1;
		display.setCurrent(intensityScreen);
	}

	/**
	 * Both OK and Back on this screen end the session.
	 */
	private Displayable createDoneScreen() {
		Form screen = new Form(game.getText(325));
		screen.setCommandListener(this);
		screen.addCommand(okCommand);
		screen.append(new StringItem("",
				game.getText(326)));
		screen.append(new StringItem("",
				game.getText(327)));
		screen.addCommand(backCommand);
		return screen;
	}

	/**
	 * Built once in the constructor, so the initial selection is always category 0.
	 */
	private Displayable createCategoryList() {
		List menu = new List(
				game.getText(328), List.IMPLICIT);
		menu.setCommandListener(this);
		menu.append(game.getText(1000), null);
		menu.append(game.getText(1100), null);
		menu.append(game.getText(1200), null);
		menu.setSelectedIndex(selectedCategory, true);
		menu.addCommand(backCommand);
		return menu;
	}

	/**
	 * Two quiz entries. `state` 5 acts only on positions 0 and 1.
	 */
	private Displayable createQuizList() {
		List menu = new List(
				game.getText(329), List.IMPLICIT);
		menu.setCommandListener(this);
		menu.append(game.getText(330), null);
		menu.append(game.getText(331), null);
		menu.setSelectedIndex(selectedQuiz, true);
		menu.addCommand(backCommand);
		return menu;
	}
}
