// Stand-in for Siemens' device API: a plain MIDP form.
package com.siemens.mp.lcdui;

public class Form extends javax.microedition.lcdui.Form {
	public Form(String title) {
		super(title);
	}
}
