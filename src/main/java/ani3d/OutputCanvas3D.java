/*
 * Sets up the 3D display: the canvas wraps itself in a SimpleUniverse at the nominal viewing
 * position and attaches one compiled scene branch. That branch holds a blue background and a
 * TransformGroup that shifts the applet's terrain branch and animation branch. Both of those must
 * already exist when the canvas is constructed.
 */
package ani3d;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.GraphicsConfiguration;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public class OutputCanvas3D extends Canvas3D {
	private SimpleUniverse simpleU = null;
	private MainApplet mainApplet = null;

public OutputCanvas3D(MainApplet mainApplet, GraphicsConfiguration gConf, int x, int y, int width, int height) {
	super(gConf);
	
	// fix variables:
	this.mainApplet = mainApplet;
	
	mainApplet.log(2,"Canvas3D wurde erzeugt...");
	
	// canvas3Ds-Properties:
	setName("OutputCanvas3D");
	setBounds(x, y, width, height);
	
	// initiate Universe:
	mainApplet.log(2,"Universum wird erzeugt...");
	simpleU = new SimpleUniverse(this);
	simpleU.getViewingPlatform().setNominalViewingTransform();

	mainApplet.log(2,"MainBranchGroup wird eingehängt...");
	simpleU.addBranchGraph(getMainBranchGroup());
	
}
	private BranchGroup getMainBranchGroup(){
		BranchGroup mainBranchGroup = null;
		Node animControlBG = null;
		Transform3D transform3D = null;
		TransformGroup animControlTG = null;
		
		mainApplet.log(2,"MainBranchGroup wird erzeugt...");
		mainBranchGroup = new BranchGroup();
		
		// Szene verschieben: 
		transform3D = new Transform3D();
		// The scene is moved 5 units down and 15 units along negative z, so it lies in front of
		// the nominal viewer.
		transform3D.setTranslation(new Vector3f(0,-5,-15));
		animControlTG = new TransformGroup(transform3D);
    		
    	// A failure here is only logged; the scene is still attached, without whichever children
    	// were not yet added.
    	try {
			animControlTG.addChild(mainApplet.spBG);
			animControlTG.addChild(mainApplet.animationBranchControl.getBranch());
        } catch (Exception err) {
			mainApplet.setError("Fehler beim Erzeugen eines neuen MPO-Branches");
			mainApplet.setError(err.getMessage());
        }
        
    	
		// Skybox  
		Background skybox = new Background(0, 0, .7f); //Farbe
		// The background applies only while the view lies within radius 100 of the origin.
		BoundingSphere bs = new BoundingSphere(new Point3d(0, 0, 0), 100);//Position & Begrenzungsebene
		skybox.setApplicationBounds(bs);

	
		// Branches anflanschen
		mainBranchGroup.addChild(skybox);
		mainBranchGroup.addChild(animControlBG);
		mainBranchGroup.addChild(animControlTG);
		
		mainBranchGroup.compile();
		
		return mainBranchGroup;
	}
}
