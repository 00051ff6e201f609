// Stand-in for Siemens' device API: a plain MIDP command; the soft-key icon is not drawn.
package com.siemens.mp.lcdui;

public class Command extends javax.microedition.lcdui.Command {
	public Command(String label, int commandType, int priority) {
		super(label, commandType, priority);
	}

	public Command(String label, int commandType, int priority, char icon) {
		super(label, commandType, priority);
	}
}
