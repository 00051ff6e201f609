// Stand-in for the 3D renderer (JSR 184): called members only, no real 3D.
// Nothing is animated, so the timing it is given is not kept.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
	/**
	 * Accepts start > end, which JSR 184 rejects.
	 */
	public void setActiveInterval(int start, int end) {
	}

	public void setPosition(float sequenceTime, int worldTime) {
	}

	public void setSpeed(float speed, int worldTime) {
	}
}
