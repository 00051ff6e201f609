// Stand-in for the 3D renderer (JSR 184): called members only, no real 3D.
package javax.microedition.m3g;

public abstract class Object3D {
	private int userID;
	private Object userObject;

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public Object3D find(int userID) {
		return this.userID == userID ? this : null;
	}

	// Nothing here carries animation tracks, so no time is ever due.
	public int animate(int time) {
		return Integer.MAX_VALUE;
	}
}
