/*
 * Loads an M3G world, renders it, and animates it from a background thread. loadScene builds the
 * world and camera and then starts the thread. run advances the world clock and requests repaints,
 * while showNotify and hideNotify wake and pause that thread. setFrame starts a numbered animation
 * on the character and the camera through SkeletonAnimator.
 */
import com.siemens.mp.lcdui.Canvas;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.World;

/*
 * The main rendering canvas for the 3D scene.
 * Animation runs in a separate thread, which waits while the canvas
 * is hidden and resumes when it is shown again.
 */
public class SceneCanvas extends Canvas implements Runnable {
	Game game;
	Graphics3D graphics3D;
	Background background;
	Camera camera;
	Thread thread;
	SkinnedMesh character;
	World world;
	boolean loaded = false;
	StudyController navigator;
	boolean paused = true;
	/**
	 * Milliseconds accumulated across loop passes; it drives world.animate and sets the start time
	 * of the animations in setFrame.
	 */
	int elapsed;
	float fps;
	/**
	 * Ring buffer of the last ten frame durations, which run averages to compute fps.
	 */
	int[] frameTimes = new int[10];
	int frameIndex;	
	String message = "";	int lastKey = -10;
	
	SceneCanvas(Game game, StudyController navigator) {
		this.game = game;
		this.navigator = navigator;
	}

	void loadScene() throws IOException {
		try{
			//set up M3G components
			graphics3D = Graphics3D.getInstance();
			background = new Background();
			background.setColor(0xFFFFFFFF);
			world = (World) Loader.load("/world.m3g")[0];
			world.setBackground(background);
			camera = world.getActiveCamera();
			camera.setPerspective(25.0f, (float) getWidth() / getHeight(), 0.1f, 100);
			character = (SkinnedMesh) world.find(42); //character has user ID 42
			
			loaded = true;
		}catch(Throwable t){
			game.showAlert(new Alert("3Dload", t.toString() + "\n" + t.getMessage(), null, AlertType.ALARM));
		}
		// The thread starts whether or not loading succeeded; paint checks loaded before it
		// touches the world.
		thread = new Thread(this);
		thread.start();
	}
	
    public void showNotify() {
        // Only a change out of the paused state wakes the thread; notifyAll needs this object's
        // monitor because run waits on the same object.
        if (paused) {
            paused = false;
            synchronized (this) {
            	notifyAll();
            }
        }
    }

    public void hideNotify() {
        paused = true;
    }

	public void run() {
		long oldTime = System.currentTimeMillis();
		// The loop runs only while the thread field still refers to this thread, so replacing the
		// field ends it.
		while (Thread.currentThread() == thread) {
			try {
				long newTime = System.currentTimeMillis();
				int delta = (int) (newTime - oldTime);
				elapsed += delta;
				frameTimes[frameIndex] = delta;
				frameIndex = (frameIndex + 1) % frameTimes.length;
				fps = 0f;
				for (int i = 0; i < frameTimes.length; i++) 
					fps += frameTimes[i];
				fps /= frameTimes.length;
				// Ten frames of 40 ms average 40, giving 1000/40 = 25 fps; the max with 1 avoids
				// dividing by zero while the buffer still holds zeros.
				fps = 1000f / Math.max(1.0f, fps);
				oldTime = newTime;

				//advance animations
				world.animate(elapsed);
				//request a redraw
				repaint();
			} catch (Throwable e) {
				game.showAlert(new Alert("3Drun", e.toString() + "\n" + e.getMessage(), null, AlertType.ALARM));
			}

			try {
				// After a short sleep, the thread blocks in wait() for as long as paused is set,
				// until showNotify calls notifyAll.
				Thread.sleep(10);
				synchronized (this) {
					while (paused) {
						wait();
					}
				}
			} catch (InterruptedException ex) {
			}
		}
	}
    
    public void setFrame(int frame) {
    	try{
			// Both start the same animation ID at the current elapsed time; the camera runs at a
			// quarter of the character's speed.
			SkeletonAnimator.applyAnimation(character, frame, elapsed, 1.0f);
			SkeletonAnimator.applyAnimation(camera, frame, elapsed, 0.25f);
    	}catch(Throwable t){
			game.showAlert(new Alert("3DsetAnimation", t.toString() + "\n" + t.getMessage(), null, AlertType.ALARM));
		}
    }
    
	public synchronized void paint(Graphics g) {
		if (!loaded) return;
		try{
			graphics3D.bindTarget(g, true, 0);
			graphics3D.render(world);
		} catch (Exception e) {
			game.showAlert(new Alert("3Dpaint", e.toString() + "\n" + e.getMessage(), null, AlertType.ALARM));
			// Setting paused makes run block after its current pass, which stops animation until
			// the canvas is shown again.
			hideNotify(); // cancel animation
		} finally {
			// Released on failure too, or every later bindTarget would fail
			graphics3D.releaseTarget();
		}
	}

	protected void keyPressed(int keyCode) {
		lastKey = keyCode;
		// Only key code -26 has an action, and it asks the navigator to skip.
		if (keyCode == -26) navigator.skip();
	}

	protected void keyReleased(int keyCode) {		
	}
}
