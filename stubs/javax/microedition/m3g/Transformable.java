// Stand-in for the 3D renderer (JSR 184): called members only, no real 3D.
package javax.microedition.m3g;

/**
 * Unlike M3G, setOrientation accepts a zero axis with a nonzero angle, unchecked.
 */
public abstract class Transformable extends Object3D {
	private float[] translation = {0, 0, 0};
	private float[] orientation = {0, 0, 0, 1};
	private float[] scale = {1, 1, 1};

	public void getTranslation(float[] xyz) {
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	public void setTranslation(float x, float y, float z) {
		translation = new float[] {x, y, z};
	}

	public void getOrientation(float[] angleAxis) {
		System.arraycopy(orientation, 0, angleAxis, 0, 4);
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		orientation = new float[] {angle, ax, ay, az};
	}

	public void getScale(float[] xyz) {
		System.arraycopy(scale, 0, xyz, 0, 3);
	}

	public void setScale(float sx, float sy, float sz) {
		scale = new float[] {sx, sy, sz};
	}
}
