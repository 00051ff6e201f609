// Stand-in for the 3D renderer (JSR 184): called members only, no real 3D.
// The resource must exist, but nothing in it is parsed: every load gives the same
// blank placeholder world, a camera and a figure (user ID 42) with an empty skeleton.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("resource not found: " + name);
		}
		in.close();
		World world = new World();
		Camera camera = new Camera();
		world.addChild(camera);
		world.setActiveCamera(camera);
		SkinnedMesh figure = new SkinnedMesh(new Group());
		figure.setUserID(42);
		world.addChild(figure);
		return new Object3D[] {world};
	}
}
