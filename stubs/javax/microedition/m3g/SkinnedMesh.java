// Stand-in for the 3D renderer (JSR 184): called members only, no real 3D.
package javax.microedition.m3g;

public class SkinnedMesh extends Node {
	private Group skeleton;

	SkinnedMesh(Group skeleton) {
		this.skeleton = skeleton;
	}

	public Group getSkeleton() {
		return skeleton;
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		return found != null ? found : skeleton.find(userID);
	}
}
