// Stand-in for Siemens' device API: a plain MIDP canvas; the centre-key icon is not drawn.
package com.siemens.mp.lcdui;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {
	public void setCenterKeyIcon(char icon) {
	}
}
