import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transformable;

/*
 * Animates 3D objects.
 */
public class SkeletonAnimator {

	/**
	 * This activates the controller found under animationID on the object and records it in the
	 * user object so that the next call can stop it. Any pose saved before the first animation is
	 * restored before a new one starts.
	 */
	public static void applyAnimation(Object3D controllable, int animationID, int elapsed, float multiplier){
		Transformable group = null;
		// Only Groups get their pose saved and restored. Other objects just switch controllers.
		if(controllable instanceof Group) group = (Transformable) controllable;		
		
		AnimationController controller;
		Object object = controllable.getUserObject();
		// A Group's user object may hold its saved pose instead, when no controller was found
		if(object instanceof AnimationController){
			//a previous animation for this object may exist
			controller = (AnimationController) object;
			// An active interval from -1 to 0 ends before any world time, so the old controller
			// stops having an effect.
			controller.setActiveInterval(-1, 0); // deactivate

			//restore the pose that
			//it would have before any previous animations for this object
			if(group != null) restorePose(group);
		}else{
			//save the object's current pose
			if(group != null) savePose(group);
		}

		// When no controller has this ID, the old one stays deactivated and the user object still
		// points to it.
		controller = (AnimationController) controllable.find(animationID);

		if(controller != null){
			// The animation restarts at sequence time 0 from the current world time, and setSpeed
			// is anchored to the same time so the timing is continuous.
			controller.setPosition(0, elapsed); // reset to beginning
			// With both interval ends at 0, the controller counts as always active.
			controller.setActiveInterval(0, 0); //activate
			controller.setSpeed(multiplier, elapsed);
			controllable.setUserObject(controller);
		}
	}
	
	static void savePose(Transformable t){
		float translation[];
		float orientation[];
		float scale[];
		float pose[];
		// A SkinnedMesh stores its pose on its skeleton group, not on the mesh itself.
		if(t instanceof SkinnedMesh){
			savePose(((SkinnedMesh) t).getSkeleton());
		}else if(t instanceof Node){
			if(t instanceof Group){
				Group g = (Group) t;
				for(int i = 0; i < g.getChildCount(); i++){
					if(g.getChild(i) instanceof Transformable) savePose((Transformable) g.getChild(i));
				}
			}

			translation = new float[3];
			t.getTranslation(translation);

			orientation = new float[4];
			t.getOrientation(orientation);

			scale = new float[3];
			t.getScale(scale);

			// The layout is 3 translation values, then 4 orientation values, then 3 scale values,
			// which restorePose reads back by the same offsets.
			pose = new float[3 + 4 + 3];
			for (int i = 0; i < 3; i++) pose[i           ] = translation[i];
			for (int i = 0; i < 4; i++) pose[i +  3      ] = orientation[i];
			for (int i = 0; i < 3; i++) pose[i +  3 + 4  ] = scale[i];
			t.setUserObject(pose);
		}
	}
	
	static void restorePose(Transformable t){
		float pose[];
		if(t instanceof SkinnedMesh){
			restorePose(((SkinnedMesh) t).getSkeleton());
		}else if(t instanceof Node){
			// Nodes without a saved array keep their current transform, but their children are
			// still restored. An animated Group holds its controller there in place of the array.
			pose = t.getUserObject() instanceof float[] ? (float[]) t.getUserObject() : null;
			if(pose != null){
				t.setTranslation(pose[0], pose[1], pose[2]);
				t.setOrientation(pose[3], pose[4], pose[5], pose[6]);
				t.setScale(pose[7], pose[8], pose[9]);
			}
			
			if(t instanceof Group){
				Group g = (Group) t;
				for(int i = 0; i < g.getChildCount(); i++){
					if(g.getChild(i) instanceof Transformable) restorePose((Transformable) g.getChild(i));
				}
			}
		}
	}
}
