/*
 * Drives the settings screens: a main menu, a name form, a days-per-week choice, a minutes-per-day
 * choice and a reset confirmation, all built once in the constructor except the name form. One
 * listener serves every screen, so each show method records the visible screen in screenState and
 * commandAction dispatches on that number rather than on the Displayable. open picks the entry
 * path: mode 0 starts at the menu with a GameCanvas as target, and mode 2 walks a StudyController
 * through minutes, then days, then startRound. Chosen values go into WorkoutStore fields, and
 * requestSave hands the writing to its worker thread.
 */
import com.siemens.mp.resource.Resource;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class ScreenController implements CommandListener {

	Game game;
	
	Display display;
	
	/**
	 * Screen the listener is serving: 0 menu, 1 name, 2 days, 3 minutes, 4 reset confirmation.
	 * Each show method sets it before its screen becomes current.
	 */
	int screenState;

	/**
	 * Mode passed to open. 0 returns to the menu after each change; other values follow the
	 * StudyController path.
	 */
	int callerMode;
	
	Command selectCommand, backCommand;
	
	TextField nameField;
	
	/**
	 * A GameCanvas in mode 0 and a StudyController otherwise, because commandAction casts it
	 * according to callerMode.
	 */
	Object target;

	WorkoutStore store;

	ChoiceGroup dayChoice;

	ChoiceGroup durationChoice;

	/**
	 * Menu row last chosen, reselected by showMainMenu so that returning from a form keeps the
	 * cursor there; open resets it to 0.
	 */
	int lastIndex = 0;
	
	Displayable mainMenu, confirmForm, blankScreen,
				daysForm, durationForm, nameForm;
	
	GameCanvas navigator;
	
	public ScreenController(Game game, Display display, WorkoutStore store,
							GameCanvas navigator) {
		this.game = game;
		this.navigator = navigator;
		this.display = display;
		this.store = store;
		
		backCommand = new Command("", Command.BACK, 1);
		selectCommand = new com.siemens.mp.lcdui.
			Command(this.game.getText(306), Command.OK, 0,
					Resource.getCenterKeyIcon(1));

		mainMenu = createMainMenu();

		confirmForm = createConfirmForm();
		
		// Blank form shown while a choice is being stored and the next screen is prepared.
		blankScreen = new Form("");
		((Form)blankScreen).append("");

		daysForm = createDayForm();
		
		durationForm = createDurationForm();
		
		nameForm = createNameForm();
	}
	
	public void open(Object target, int mode) {
		this.target = target;
		this.callerMode = mode;
		this.lastIndex = 0;
		
		if(mode == 0) {
			showMainMenu();
		} else if (mode == 2) {
			showDurationForm();
		}
	}

	public void commandAction(Command c, Displayable d) {
		switch(screenState) {
			case 0:		// Main menu
				if(c == List.SELECT_COMMAND) {
					// Rows follow the append order in createMainMenu: 0 name, 1 days, 2 minutes, 3
					// reset.
					lastIndex = ((List)d).getSelectedIndex();
					
					if(lastIndex == 0) {
						showNameForm();
					} else if(lastIndex == 1) {
						showDayForm();
					} else if(lastIndex == 2) {
						showDurationForm();
					} else if(lastIndex == 3) {
						showConfirm();
					}
				} else if(c == backCommand) {
					((GameCanvas) target).redrawScreen();
				}
				
				break;
				
			case 1:		// Change name
				if(c == selectCommand) {
					int errors = 0;
					String name = nameField.getString();
					
					// An empty name is rejected and the name form is shown again; userName keeps
					// its old value.
					if(name != null && !name.equals("")) {
						store.userName = name;
						store.requestSave();
					} else {
						// errors is a bit set, and bit 1 marks an empty name.
						errors |= 1;
					}
					
					if(errors != 0) {
						showNameForm();
					} else {
						showMainMenu();
					}
					
				} else if(c == backCommand) {
					showMainMenu();
				}
				break;

			case 2:		// Change days/week
				if(c == backCommand) {
					// In mode 0, back from days returns to the menu. Otherwise it steps back to
					// the minutes form, the screen before days on the StudyController path.
					if(callerMode == 0) {
						showMainMenu();
					} else {
						showDurationForm();
					}
				} else if(c == selectCommand) {
					display.setCurrent(blankScreen);
					// Rows map to index+2 days, so the first of the six rows means 2 days and the
					// last means 7.
					int days = dayChoice.getSelectedIndex() + 2;

					store.weeklyCount = days;
					store.requestSave();

					// On the StudyController path choosing days is the last step, so the round
					// starts once the value is queued for saving.
					if(callerMode == 0) {
						showMainMenu();
					} else {
						((StudyController) target).startRound();
					}
				}
				break;

			case 3:		// Change minutes/day
				if(c == backCommand) {
					// In a non-zero mode, back from minutes leaves the settings for the target's
					// level screen.
					if(callerMode == 0) {
						showMainMenu();
					} else {
						((StudyController) target).showLevelScreen();
					}
				} else if(c == selectCommand) {
					display.setCurrent(blankScreen);
					int selectedIndex = durationChoice.getSelectedIndex();
					// The four rows map to 15, 30, 45 and 60 minutes; -1 remains only for an index
					// outside 0 to 3.
					int minutes = -1;
					
					if(selectedIndex == 0) {
						minutes = 15;
					} else if(selectedIndex == 1) {
						minutes = 30;
					} else if(selectedIndex == 2) {
						minutes = 45;
					} else if(selectedIndex == 3) {
						minutes = 60;
					}
					
					store.dailyMinutes = minutes;
					store.requestSave();

					if(callerMode == 0) {
						showMainMenu();
					} else if(callerMode == 2) {
						showDayForm();
					}
				}
				break;

			case 4:		// Reset info
				if(c == selectCommand) {
					// Removing the select command and the listener first means a second press
					// cannot start the reset again.
					confirmForm.removeCommand(selectCommand);
					confirmForm.setCommandListener(null);
					navigator.resetProfile();
				} else {
					showMainMenu();
				}
				break;
		}
	}
	
	private void showNameForm() {
		screenState = 1;
		// A new form each time: the host loses the focus of a form set current while it is shown.
		nameForm = createNameForm();
		nameField.setString(store.userName == null ? "" : store.userName);
		display.setCurrent(nameForm);
	}
	
	private Displayable createNameForm() {
		Form form = new Form(game.getText(360));
		form.setCommandListener(this);
		form.addCommand(backCommand);
		
		// Accepts up to 100 characters of any kind. showNameForm fills it with the stored name.
		nameField = new TextField(game.getText(302), "", 100, TextField.ANY);
		form.append(nameField);

		form.addCommand(selectCommand);
		
		return form;
	}
	
	private void showConfirm() {
		screenState = 4;
		display.setCurrent(confirmForm);
	}
	
	private Displayable createConfirmForm() {
		Form form = new Form(game.getText(480));
		form.setCommandListener(this);
		form.addCommand(backCommand);
		form.append(game.getText(481));
		
		form.addCommand(selectCommand);
		
		return form;
	}

	private void showMainMenu() {
		screenState = 0;
		((List)mainMenu).setSelectedIndex(lastIndex, true);
		display.setCurrent(mainMenu);
	}

	private Displayable createMainMenu() {
		List menu = new List(game.getText(364), List.IMPLICIT);
		menu.setCommandListener(this);
		menu.addCommand(backCommand);
		menu.append(game.getText(360), null); // name
		menu.append(game.getText(361), null); // days/week
		menu.append(game.getText(362), null); // minutes/day
		menu.append(game.getText(480), null); // reset
		
		return menu;
	}
	
	private void showDayForm() {
		// Reverses the index+2 mapping: 5 days selects row 3, and the -1 that load gives for an
		// unset value selects row 0.
		if(store.weeklyCount > -1) {
			dayChoice.setSelectedIndex(store.weeklyCount - 2, true);
		} else {
			dayChoice.setSelectedIndex(0, true);
		}

		screenState = 2;
		display.setCurrent(daysForm);
	}
	
	private Displayable createDayForm() {
		Form form = new Form(game.getText(361));
		form.setCommandListener(this);
		form.addCommand(backCommand);
		
		form.addCommand(selectCommand);

		dayChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);

		dayChoice.setDefaultCommand(new
			com.siemens.mp.lcdui.Command(game.getText(307), Command.ITEM, 0,
				Resource.getCenterKeyIcon(1)));
		
		// The six rows stand for 2 to 7 days in order, matching index+2 in commandAction and
		// weeklyCount-2 in showDayForm.
		dayChoice.append(game.getText(410), null);
		dayChoice.append(game.getText(411), null);
		dayChoice.append(game.getText(412), null);
		dayChoice.append(game.getText(413), null);
		dayChoice.append(game.getText(414), null);
		dayChoice.append(game.getText(415), null);

		form.append(dayChoice);
		
		return form;
	}
	
	private void showDurationForm() {
		if(store.dailyMinutes > -1) {
			// Reverses the row mapping: 45 minutes gives 45/15-1 = row 2, and an unset -1 selects
			// row 0.
			durationChoice.setSelectedIndex(store.dailyMinutes/15 - 1, true);
		} else {
			durationChoice.setSelectedIndex(0, true);
		}

		screenState = 3;
		display.setCurrent(durationForm);
	}
	
	private Displayable createDurationForm() {
		Form form = new Form(game.getText(362));
		form.setCommandListener(this);
		form.addCommand(backCommand);
		
		form.addCommand(selectCommand);

		durationChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);

		durationChoice.setDefaultCommand(new
			com.siemens.mp.lcdui.Command(game.getText(307), Command.ITEM, 0,
				Resource.getCenterKeyIcon(1)));
		
		// Each label is a minute count followed by a unit text. Their order must match the
		// mappings in commandAction and showDurationForm.
		durationChoice.append("15 "+game.getText(363), null);
		durationChoice.append("30 "+game.getText(363), null);
		durationChoice.append("45 "+game.getText(363), null);
		durationChoice.append("60 "+game.getText(363), null);

		form.append(durationChoice);
		
		return form;
	}
}
