// Stand-in for the 3D renderer (JSR 184): called members only, no real 3D.
package javax.microedition.m3g;

public class Background extends Object3D {
	private int color;

	public int getColor() {
		return color;
	}

	public void setColor(int argb) {
		color = argb;
	}
}
