/*
 * Keeps one shared static list of MpoLoader objects, one per file name compared
 * case-insensitively, and hands out fresh scene nodes built from them. Each of the three getters
 * searches the list. On a miss, it appends a new MpoLoader by copying the list into an array one
 * element longer, then asks that loader for the node. The constructor only stores the applet used
 * for logging and for new loaders, so an instance must exist before any static call; the applet
 * creates one before generating its branches.
 */
package ani3d;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Dieser Control liefert ein Globales Objekt zurück, das das Laden Verwalten von MPO-Daten ermöglicht.
 */
public final class MpoControl {
	/**
	 * Null until the first load; it grows by one per new file and is never shrunk.
	 */
	private static MpoLoader[] mpoLoader = null;
	private static MainApplet mainApplet = null;
	

	public MpoControl(MainApplet mainApplet) {
		MpoControl.mainApplet = mainApplet;
	}
		   
	public static BranchGroup getNewMpoBranch(String fileName) throws Exception {
		int p_x;
		MpoLoader hloader[] = null;
		
		mainApplet.log(1,"MpoControl: GetNewMpoBranch aufgerufen mit Filename: "+ fileName);
		
		if (mpoLoader != null){
			for (p_x = 0;p_x < mpoLoader.length; p_x++){
				// Both names are lower-cased, so spellings that differ only in case share one
				// loader.
				if (mpoLoader[p_x].getFileName().toLowerCase().equals(fileName.toLowerCase())){
					mainApplet.log(2, "Mpo bereits geladen. Liefere neuen Branch zurück");
					return mpoLoader[p_x].getNewMPOBranch();
				}
			}
		}
		
		mainApplet.log(2, "Mpo laden.");
		
		if (mpoLoader == null)
			hloader = new MpoLoader[1];
		else
			hloader = new MpoLoader[mpoLoader.length +1];
	
		// Existing loaders keep their indices, which leaves the last slot for the new one.
		for (p_x = 0; p_x < hloader.length-1; p_x++)
			hloader[p_x] = mpoLoader[p_x];
	
	
		hloader[hloader.length -1] = new MpoLoader(mainApplet, fileName);
	
		// The field is replaced only after the MpoLoader constructor returns, so a failed load
		// leaves the list unchanged.
		mpoLoader = hloader;
		
		// now our new MPO-Loader schould be in the list (on the last pos):   
		
		mainApplet.log(2, "Gebe neuen Branch zurück");
		return hloader[hloader.length - 1].getNewMPOBranch();
	}

	/**
	 * Erzeugt und bereitet eine neue TransformGroup vor. 
	 * @param fileName String
	 * @param translation Vector3f
	 * @return TransformGroup
	 * @throws Exception
	 */
	public static TransformGroup getNewMpoTransformGroup(String fileName, Vector3f translation) throws Exception {
		int p_x;
		MpoLoader hloader[] = null;

		mainApplet.log(1,"MpoControl: GetNewMpoTransformGroup aufgerufen mit Filename: "+ fileName);

		if (mpoLoader != null){
			for (p_x = 0;p_x < mpoLoader.length; p_x++){
				if (mpoLoader[p_x].getFileName().toLowerCase().equals(fileName.toLowerCase())){
					mainApplet.log(2, "Mpo bereits geladen. Liefere neue TransformGroup zurück");
					return mpoLoader[p_x].getNewMPOTransformGroup(translation);
				}
			}
		}
		
		mainApplet.log(2, "Mpo laden.");
		
		if (mpoLoader == null)
			hloader = new MpoLoader[1];
		else
			hloader = new MpoLoader[mpoLoader.length +1];

		for (p_x = 0; p_x < hloader.length-1; p_x++)
			hloader[p_x] = mpoLoader[p_x];


		hloader[hloader.length -1] = new MpoLoader(mainApplet, fileName);

		mpoLoader = hloader;

		// now our new MPO-Loader schould be in the list (on the last pos):   

		mainApplet.log(2, "Gebe neuen Branch zurück");
		return hloader[hloader.length - 1].getNewMPOTransformGroup(translation);
	}

    /**
     * Same lookup and append as the two-argument overload, passing scale on to the loader as well.
     */
    public static TransformGroup getNewMpoTransformGroup(String fileName, Vector3f translation, Vector3d scale) throws Exception {
        int p_x;
        MpoLoader hloader[] = null;

        mainApplet.log(1,"MpoControl: GetNewMpoTransformGroup aufgerufen mit Filename: "+ fileName);

        if (mpoLoader != null){
            for (p_x = 0;p_x < mpoLoader.length; p_x++){
                if (mpoLoader[p_x].getFileName().toLowerCase().equals(fileName.toLowerCase())){
                    mainApplet.log(2, "Mpo bereits geladen. Liefere neue TransformGroup zurück");
                    return mpoLoader[p_x].getNewMPOTransformGroup(translation, scale);
                }
            }
        }

        mainApplet.log(2, "Mpo laden.");

        if (mpoLoader == null)
            hloader = new MpoLoader[1];
        else
            hloader = new MpoLoader[mpoLoader.length +1];

        for (p_x = 0; p_x < hloader.length-1; p_x++)
            hloader[p_x] = mpoLoader[p_x];


        hloader[hloader.length -1] = new MpoLoader(mainApplet, fileName);

        mpoLoader = hloader;

        // now our new MPO-Loader schould be in the list (on the last pos):

        mainApplet.log(2, "Gebe neuen Branch zurück");
        return hloader[hloader.length - 1].getNewMPOTransformGroup(translation, scale);
    }

}
