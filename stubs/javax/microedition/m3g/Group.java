// Stand-in for the 3D renderer (JSR 184): called members only, no real 3D.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private Vector children = new Vector();

	/**
	 * Takes null, itself or a parented node, which JSR 184 rejects.
	 */
	public void addChild(Node child) {
		children.addElement(child);
	}

	public int getChildCount() {
		return children.size();
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < children.size(); i++) {
			found = getChild(i).find(userID);
		}
		return found;
	}
}
