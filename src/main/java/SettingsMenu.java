/*
 * Drives a settings menu made of a main list, a form for three numbers and pages of graph or
 * history canvases, all reporting to commandAction. Each show method builds a new screen with new
 * Command objects, keeps them in fields and sets state. commandAction matches incoming commands
 * against those fields by identity, so only commands of the screen built last match. Accepted form
 * values go to the store and a save is scheduled.
 */
import com.siemens.mp.resource.Resource;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SettingsMenu implements CommandListener {
	Game game;
	Display display;
	WorkoutStore store;
	Command okCommand, backCommand, helpCommand;
	Command speedCommand, intensityCommand, firstValueCommand, secondValueCommand, thirdValueCommand;
	TextField firstField, secondField, thirdField;
	// low nibble: current screen, high nibble: shown page
	int state, itemIndex, selectedIndex=0;
	/**
	 * Must be a GameCanvas, since back on the main menu casts it to redraw that screen.
	 */
	Object target;
	
	public SettingsMenu(Game game, Display display, WorkoutStore store) {
		this.game = game;
		this.display = display;
		this.store = store;
	}
	
	public void open(Object target) {
		this.target = target;
		selectedIndex = 0;
		showMainMenu();
	}
	
	public void commandAction(Command cmd, Displayable d) {
		// The low nibble of state picks the screen (0 main menu, 1 entry form, 2 graph, 3
		// history); the high nibble picks the page shown on graph screens.
		switch( state & 0xF ) {
			case 0: // main menu
				if( cmd == backCommand ) {
					((GameCanvas)target).redrawScreen();
				} else if( cmd == List.SELECT_COMMAND ) {
					selectedIndex = ((List)d).getSelectedIndex();
					
					// The first four entries open history page 0x10 for that entry, the fifth
					// opens history page 0x30 and the sixth the entry form.
					if( selectedIndex < 4 ) {
						itemIndex = selectedIndex;
						showPage(0x13);
					} else if( selectedIndex == 4 ) {
						showPage(0x33);
					} else if( selectedIndex == 5 ) {
						showEntryForm();
					} else if( selectedIndex == 6 ) {				
						ReportLog.startLog();
						ReportLog.appendLog(store.toString());
						ReportLog.showLog(display);
					}
				}
			break;
			case 1:	// entry form
				if( cmd == backCommand ) {
					// The fields are kept for the next form, so this one lets go of them
					((Form) d).deleteAll();
					showMainMenu();
				} else if( cmd == okCommand ) {
					int errors = 0;
					// The first value must be above zero and the other two zero or more; any
					// failure rebuilds the form with the same fields, so the typed text stays.
					short firstValue = DateUtil.parseTenths(firstField.getString());
					if (0 >= firstValue) {
						errors |= 1;
					}
					
					short secondValue = DateUtil.parseTenths(secondField.getString());
					if (0 > secondValue) {
						errors |= 1;
					}
					short thirdValue = DateUtil.parseTenths(thirdField.getString());
					if (0 > thirdValue) {
						errors |= 1;
					}
					
					if (errors != 0) {
						// A field can belong to one form only, so the shown form lets go of them
						((Form) d).deleteAll();
						showEntryForm();
					}
					else {
						// Clearing the fields makes the next form start from the defaults 30, 0
						// and 0.
						thirdField = null;
						secondField = null;
						firstField = null;
						// Stored under kind 2, variants 0 to 2, the series that pages 0x30, 0x40
						// and 0x50 plot.
						store.setValue(2, 0, firstValue);
						store.setValue(2, 1, secondValue);
						store.setValue(2, 2, thirdValue);
						store.scheduleSave();
						showMainMenu();
					}
				}					
			break;
			case 2:
			case 3:			
				// Page commands keep the screen nibble and swap the page nibble; help keeps the
				// page and toggles between graph screen 2 and history screen 3.
				if( cmd == backCommand )
					showMainMenu();
				else if( cmd == speedCommand )
					showPage((state&0xF) | 0x20);
				else if( cmd == intensityCommand )
					showPage((state&0xF) | 0x10);
				else if( cmd == firstValueCommand )
					showPage((state&0xF) | 0x30);
				else if( cmd == secondValueCommand )
					showPage((state&0xF) | 0x40);
				else if( cmd == thirdValueCommand )
					showPage((state&0xF) | 0x50);
				
				if( (state & 0xF) == 3 ) {
					if( cmd == helpCommand )
						showPage(0x02 | (state&0xF0) );
				} else {
					if( cmd == helpCommand )
						showPage(0x03 | (state&0xF0) );
				}
			break;
		}
	}

	private void showEntryForm() {
		com.siemens.mp.lcdui.Form form = new com.siemens.mp.lcdui.Form(game.getString(344));
		form.setCommandListener(this);
		backCommand = new Command("", Command.BACK, 1);
		form.addCommand(backCommand);
		okCommand = new com.siemens.mp.lcdui.Command(game.getString(306), 
				Command.OK, 0, Resource.getCenterKeyIcon(1));
		form.addCommand(okCommand);
		
		form.append(new StringItem("", game.getString(343)));
		// A field kept from a rejected entry is reused with its text; otherwise it is created with
		// its default.
		if( firstField == null ) {
			firstField = new TextField(game.getString(344), "30", 3, TextField.DECIMAL);
		}
		form.append(firstField);
		
		if( secondField == null ) {
			secondField = new TextField(game.getString(345), "0", 3, TextField.DECIMAL);
		}
		form.append(secondField);
		
		if( thirdField == null ) {
			thirdField = new TextField(game.getString(346), "0", 3, TextField.DECIMAL);
		}
		form.append(thirdField);
		
		state = 1;
		display.setCurrent(form);
	}
	
	/**
	 * Maps the page nibble to a series and display scale: 0x10 is kind 0 times 10, 0x20 kind 1
	 * times 0.01, both with variant 1000 + itemIndex*100; 0x30 to 0x50 are kind 2, variants 0 to
	 * 2, times 0.1. Example: itemIndex 2 on page 0x20 reads kind 1, variant 1200.
	 */
	private void showPage(int state) {
		int kind = 0, variant = 0;
		float scale = 1.0F;
		
		switch( state & 0xF0 ) {
			case 0x10:
				kind = 0;
				scale = 10.0F;
				variant = 1000 + itemIndex * 100;
			break;
			case 0x20:
				kind = 1;
				scale = 0.01F;
				variant = 1000 + itemIndex * 100;
			break;
			case 0x30:
				kind = 2;
				scale = 0.1F;
				variant = 0;
			break;
			case 0x40:
				kind = 2;
				scale = 0.1F;
				variant = 1;
			break;
			case 0x50:
				kind = 2;
				scale = 0.1F;
				variant = 2;
			break;					
		}
		
		Displayable graph;
		
		// Screen 3 builds a HistoryCanvas and any other value a GraphCanvas; both get a help
		// command that commandAction turns into a switch to the other screen.
		if( (state & 0xF) == 3 ) {
			graph = new HistoryCanvas(store, kind, variant, scale);
			helpCommand = new Command(game.getString(347), Command.SCREEN, 0);
			graph.addCommand(helpCommand);
		} else {
			graph = new GraphCanvas(store, kind, variant, scale, game);
			helpCommand = new Command(game.getString(348), Command.SCREEN, 0);
			graph.addCommand(helpCommand);		
		}
		
		// Each page offers commands only to its sibling pages: 0x10 and 0x20 point to each other,
		// and each of 0x30 to 0x50 to the other two.
		switch( state & 0xF0 ) {
			case 0x10:
				graph.setTitle(game.getString(400) + " - "
						+ game.getString(1000 + itemIndex * 100));
				speedCommand = new Command(game.getString(401), 
						Command.SCREEN, 1);
				graph.addCommand(speedCommand);
			break;
			case 0x20:
				graph.setTitle(game.getString(401) + " - "
						+ game.getString(1000 + itemIndex * 100));
				intensityCommand = new Command(game.getString(400), 
						Command.SCREEN, 1);
				graph.addCommand(intensityCommand);
			break;
			case 0x30:
				graph.setTitle(game.getString(341));
				secondValueCommand = new Command(game.getString(345), Command.SCREEN, 1);
				thirdValueCommand = new Command(game.getString(346), Command.SCREEN, 2);
				graph.addCommand(secondValueCommand);
				graph.addCommand(thirdValueCommand);
				break;
			case 0x40:
				graph.setTitle(game.getString(345));
				firstValueCommand = new Command(game.getString(341), Command.SCREEN, 2);
				thirdValueCommand = new Command(game.getString(346), Command.SCREEN, 1);
				graph.addCommand(firstValueCommand);
				graph.addCommand(thirdValueCommand);
				break;        
			case 0x50:
				graph.setTitle(game.getString(346));
				firstValueCommand = new Command(game.getString(341), Command.SCREEN, 1);
				secondValueCommand = new Command(game.getString(345), Command.SCREEN, 2);		
				graph.addCommand(firstValueCommand);
				graph.addCommand(secondValueCommand);
			break;
		}
		
		graph.setCommandListener(this);
		backCommand = new Command("", Command.BACK, 0);
		graph.addCommand(backCommand);
		
		this.state = state;
		display.setCurrent(graph);		
	}
	
	private void showMainMenu() {
		// Six entries in the order that commandAction's index checks expect; the previous
		// selection is restored, so returning lands on the last choice.
		List menu = new List(game.getString(340), List.IMPLICIT);
		menu.setCommandListener(this);
		backCommand = new Command("", Command.BACK, 1);
		menu.addCommand(backCommand);
		
		menu.append(game.getString(1000), null);
		menu.append(game.getString(1100), null);
		menu.append(game.getString(1200), null);
		menu.append(game.getString(1300), null);
		menu.append(game.getString(341), null);
		menu.append(game.getString(342), null);
		
		menu.setSelectedIndex(selectedIndex, true);
		state = 0;
		display.setCurrent(menu);
	}
}
