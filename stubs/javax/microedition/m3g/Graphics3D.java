// Stand-in for the 3D renderer (JSR 184): called members only, no real 3D.
// Rendering only clears the bound target to the world's background colour.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private static Graphics3D instance;
	private Graphics target;

	public static synchronized Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		if (this.target != null) {
			throw new IllegalStateException("target already bound");
		}
		this.target = (Graphics) target;
	}

	/**
	 * Without a bound target this throws NullPointerException; JSR 184 throws
	 * IllegalStateException.
	 */
	public void render(World world) {
		Background background = world.getBackground();
		target.setColor(background == null ? 0 : background.getColor() & 0xffffff);
		target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
	}

	public void releaseTarget() {
		target = null;
	}
}
