// Stand-in for the 3D renderer (JSR 184): called members only, no real 3D.
package javax.microedition.m3g;

public class Camera extends Node {
	/**
	 * Arguments are ignored; JSR 184 rejects non-positive ones.
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
	}
}
