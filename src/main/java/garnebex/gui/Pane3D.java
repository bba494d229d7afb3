/*
 * A 3D group that carries its own translation and its rotations about the X, Y and Z axes as
 * public transforms, so BinView3D can place items and turn the nested camera panes, each about
 * its own origin.
 */
package garnebex.gui;

import javafx.scene.Group;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

public class Pane3D extends Group {

	public final Translate	translate	= new Translate();
	public final Rotate		rotateX		= new Rotate(0, Rotate.X_AXIS);
	public final Rotate		rotateY		= new Rotate(0, Rotate.Y_AXIS);
	public final Rotate		rotateZ		= new Rotate(0, Rotate.Z_AXIS);

	public Pane3D() {
		getTransforms().addAll(translate, rotateZ, rotateY, rotateX);
	}

	public void setPositionX(double x) {
		translate.setX(x);
	}

	public void setPositionY(double y) {
		translate.setY(y);
	}

	public void setPositionZ(double z) {
		translate.setZ(z);
	}
}
