/*
 * Keeps one parent BranchGroup under which each animated object hangs as its own detachable
 * BranchGroup, each holding one TransformGroup built from the MPO file. setGroups keeps the number
 * of these subgroups equal to the number of non-null positions it is given. It grows or shrinks
 * the stored array, writes the transforms in order, and attaches only the subgroups created in
 * that call. It relies on the parent's children being exactly the stored subgroups, in array
 * order.
 */
package ani3d;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

    public class AnimationBranchControl {

    /**
     * Returned by getBranch; child i is expected to be branchGroups[i], because shrinking removes
     * children by index.
     */
    private BranchGroup aniBranch=null;
    private MainApplet mainApplet=null;
    private TransformGroup[] transGroups=null;
    /**
     * One subgroup per non-null location from the last setGroups call; null until the first call.
     */
    private BranchGroup[]    branchGroups=null;
    private String mpoFileName=null;
    /**
     * Passed to every new MPO transform group and written into every location transform.
     */
    private Vector3d       scale=null;           
    
    public AnimationBranchControl(MainApplet mA, String Mpo_Filename, Vector3d Skalierung) {
     mainApplet=mA;
     mpoFileName=Mpo_Filename;
     mainApplet.log(1,"AnimationBranchControl aufgerufen mit: "+mpoFileName + " Scale: "+Skalierung);
     mainApplet.log(2,"Erstelle AnimationBranch");
     aniBranch=new BranchGroup();
     // EXTEND lets setGroups attach new subgroups and WRITE lets it remove them once the branch is
     // live.
     aniBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
     aniBranch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
     aniBranch.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
     scale=Skalierung;
     mainApplet.log(2,"...erfoglreich");
    }
    
    public BranchGroup getBranch() throws Exception {
      if (aniBranch == null) throw new Exception("AniBranch ist nicht erzeugt.");
      return aniBranch;
    }
    
    /**
     * Example: location = {A, null, B} with three existing subgroups gives length 2, so subgroup 0
     * gets A, subgroup 1 gets B, and the third child is removed. A null array counts as length 0
     * and removes all subgroups. Each non-null Transform3D passed in is changed in place by
     * setScale.
     */
    public void setGroups(Transform3D[] location) throws Exception {
      int length=0;
      int i, k;
      int addedGroups=0;
      BranchGroup[]     newBranchGroups=null;
      TransformGroup    newTransGroup=null;
      Vector3f          position=new Vector3f();
      // Für die 2D-Koordinaten MPO's einlesen und in eine Transformgroup mit Transform3D kapseln.
      
      // Zuerst die neue Länge des Arrays ermitteln
      length=0;
      if ( location != null) {
       for (i=0; i<location.length; i++) {
        if (location[i] != null) length++;
       }
      }
      
      // Nun neue Groups erzeugen
      if (branchGroups == null) {
        // First call: every subgroup is new, so addedGroups ends equal to length and all of them
        // are attached below.
        newBranchGroups=new BranchGroup[length];
        // Von Null an erzeugen
        for (i=0; i<length; i++) {
         newBranchGroups[i] = new BranchGroup();
         // position is the zero vector; the real placement comes from setTransform further down.
         newTransGroup=MpoControl.getNewMpoTransformGroup(mpoFileName, position, scale);
         // Lets setTransform move the group after compile and while it is live.
         newTransGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
         newBranchGroups[i].addChild(newTransGroup);
         newBranchGroups[i].setCapability(BranchGroup.ALLOW_CHILDREN_READ);
         // All capability bits are set before compile(), since they cannot be changed on a
         // compiled or live node.
         newBranchGroups[i].setCapability(BranchGroup.ALLOW_DETACH);
         newBranchGroups[i].compile();
         addedGroups++;
        }
      } else {
        // Es sind schon BranchGroups enthalten.
        // Evtl. neue Groups hinzufügen.
        if (branchGroups.length < length) {
          // Existing subgroups keep their indices and new ones are appended, so only the tail is
          // new.
          newBranchGroups = new BranchGroup[length];
          // Bestehende BranchGroups ins neue Array kopieren
          for (i=0; i<branchGroups.length; i++) {
           newBranchGroups[i]=branchGroups[i];
          }
          // Für den Rest neue erzeugen
          for (i=branchGroups.length; i<newBranchGroups.length; i++) {
           newBranchGroups[i] = new BranchGroup();
           newTransGroup=MpoControl.getNewMpoTransformGroup(mpoFileName, position, scale);
           newTransGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
           newBranchGroups[i].addChild(newTransGroup);
           newBranchGroups[i].setCapability(BranchGroup.ALLOW_CHILDREN_READ);
           newBranchGroups[i].setCapability(BranchGroup.ALLOW_DETACH);
           newBranchGroups[i].compile();
           addedGroups++;
          }
        }
        
        // Wenn genauso viele alte wie neue BranchGroups da sind: Die alten nehmen
        if (branchGroups.length == length) {
          // Same count: the array is reused and nothing is attached.
          newBranchGroups=branchGroups;
          addedGroups=0;
        }
        
        // Evtl. BranchGroups löschen
        if (branchGroups.length > length) {
          // Zu viele BranchGroups
          newBranchGroups = new BranchGroup[length];
          // Soviel nehmen, wie gebraucht werden
          for (i=0; i<newBranchGroups.length; i++) {
           // Shrinking keeps the first length subgroups.
           newBranchGroups[i]=branchGroups[i];
          }
          // Den Rest loesen
          for (i=branchGroups.length-1; i>=length; i--) {
           // Removal runs from the highest index down, so the lower indices still to be removed
           // stay valid.
           this.aniBranch.removeChild(i);
          }
          addedGroups=0;
        }  
      }
      
      // Neue Locations in Transform3D's schreiben
      
      if (location != null) {
       // k walks the subgroups while i walks location, so null entries are skipped without leaving
       // gaps.
       k=0;
       for (i=0; i<location.length; i++) {
        if (location[i] != null) {
         location[i].setScale(scale);
         ((TransformGroup) newBranchGroups[k].getChild(0)).setTransform(location[i]);
         k++;
        }
       }
      }
      
      // Am Ende neu hinzugekommene TranformGroups dem Aniamtionsast anhaengen
      for (i=newBranchGroups.length-addedGroups; i<newBranchGroups.length; i++) {
       // Only the last addedGroups entries are new; growing from 3 to 5 attaches indices 3 and 4.
       mainApplet.log(2, "Hänge neu erzeugte TransformGroup ein in AnimationBranchGroup");
       aniBranch.addChild(newBranchGroups[i]);
       mainApplet.log(2, "...erfolgreich");
      }
      
      
      
      // The next call compares its count against this array.
      branchGroups = newBranchGroups;
      
    }

   }
