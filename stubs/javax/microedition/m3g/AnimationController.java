// Stand-in for the 3D renderer (JSR 184): called members only, no real 3D.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
	private int activeStart, activeEnd, referenceTime;
	private float position, speed = 1;

	public void setActiveInterval(int start, int end) {
		activeStart = start;
		activeEnd = end;
	}

	public void setPosition(float sequenceTime, int worldTime) {
		position = sequenceTime;
		referenceTime = worldTime;
	}

	public void setSpeed(float speed, int worldTime) {
		this.speed = speed;
		referenceTime = worldTime;
	}
}
