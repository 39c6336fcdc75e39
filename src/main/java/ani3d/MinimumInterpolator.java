/*
 * Builds a reduced terrain height grid by copying one source sample per target cell, then uses
 * that grid to place buses on the terrain. interpol must run first: it stores the grid together
 * with the InterpolationDescription and the data ID of the source. calcLocations and getData
 * refuse to work unless the same description and a source with the same ID are passed again. A
 * repeated interpol call with an equal description and ID returns without recomputing.
 */
package ani3d;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class MinimumInterpolator implements Interpolator {
	
	/**
	 * Target grid indexed [x][y], destWidth by destHeight; it is valid only while dataInterpol is
	 * true.
	 */
	private short[][] interpolData = null;
	private boolean dataInterpol = false;
	
	private MainApplet mainApplet = null;
	private InterpolationDescription interpolDescription = null;
	private int interpolDataID = 0;

	public MinimumInterpolator(MainApplet mainApplet){
		this.mainApplet = mainApplet;
	}
	
	/**
	 * Calc the Transform3D - Elements for the busLocations
	 * @param srcData SpatialDataSource
	 * @param interpolDesc InterpolationDescription
	 * @param geoDescTo SpatialGeometryDescription
	 * @param busLocs BusLocation[]
	 * @param retTransforms Transform3D[] - Liste mit null-Elementen oder das Ergebnis der letzten Berechnung
	 * @return Transform3D[] - Liste mit kreierten oder modifizierten Transform3D-Elementen
	 * @throws Exception
	 */
	public Transform3D[] calcLocations(
		SpatialDataSource srcData,
		InterpolationDescription interpolDesc,
		SpatialGeometryDescription geoDescTo,
		BusLocation[] busLocs,
		Transform3D[] retTransforms)
		throws Exception {
	
		int t;
		float oX = 0;
		float oZ = 0;
		int raX = 0;
		int raZ = 0;
		
		if (! dataInterpol)
			throw new Exception("Keine Gelaendedaten interpoliert");
		
		if (! interpolDescription.equals(interpolDesc))	
			throw new Exception("Falsche InterpolDescription");
			
		if (srcData.getDataID() != interpolDataID)
			throw new Exception("Falsche InterpolDataID");
			
		if (geoDescTo == null)
			throw new Exception("Keine Geometrie Description angegeben");

		int num = 0;
		if	(busLocs != null) num = busLocs.length;
		// A new array is made when none is passed or the bus count changed. Otherwise the caller's
		// array is kept and only null slots are refilled, such as those set to null for off-grid
		// buses on the previous call.
		if ((retTransforms == null) || (retTransforms.length != num)){
			retTransforms = new Transform3D[num];
			for (t = 0; t < num; t ++)
				retTransforms[t] = new Transform3D();
		}else{
			for (t = 0; t < num; t ++){
				if (retTransforms[t] == null)
					retTransforms[t] = new Transform3D();
			}
		}
			
		Vector4f geourefs = srcData.getSpatialReference();
		Vector3f vec = new Vector3f();
		// The reference's w and y bound the x axis, and x and z bound the y axis. For example, w =
		// 0, y = 100 and koor.x = 25 give 0.25; with minX 0 and maxX 0.5 that becomes 0.5, so
		// vec.x = 0 and the bus sits at the centre.
		for (t = 0; t < num; t++){
			// Make relative coordinates in [LON/LAT]
			oX = (busLocs[t].koor.x - geourefs.w) / (geourefs.y - geourefs.w);
			oZ  = (busLocs[t].koor.y - geourefs.x) / (geourefs.z - geourefs.x);
			
			
			// Make relative coordinates in [0..1]
			oX = (oX - interpolDesc.minX) / (interpolDesc.maxX - interpolDesc.minX);
			oZ = (oZ - interpolDesc.minY) / (interpolDesc.maxY - interpolDesc.minY);
		
			// Positions outside [0,1] on either axis are not clamped but get a null transform, so
			// callers must expect nulls in the result.
			if (!(oX < 0) && !(oX > 1) && !(oZ < 0) && !(oZ > 1)){
					// Grid indices are truncated, so the point takes the height of the lower-index
					// cell; with 50 columns and oX = 0.5, raX = (int) 24.5 = 24.
					raX = (int) (oX * (interpolData.length-1));
					raZ = (int) (oZ * (interpolData[0].length-1));
					vec.x = (float) ((oX - 0.5) * geoDescTo.geoSizeX);
					vec.y = 0.001f * interpolData[raX][raZ];
					vec.z = (float) ((oZ- 0.5) * geoDescTo.geoSizeY);
					
					retTransforms[t].set(vec);
			}else{
				retTransforms[t] = null;
			}
			
			
		}
		return retTransforms;
	}
	
	/**
	 * Gibt interpoliertes Geländemodell zurück
	 * @param srcData SpatialDataSource
	 * @param destDescription InterpolationDescription
	 * @return short[][]
	 * @throws Exception
	 */
	public short[][] getData(SpatialDataSource srcData, InterpolationDescription destDescription) throws Exception{
		// Prüfen, ob das gewünschte Ergebnis tatsächlich generiert wurde
		if (dataInterpol) {
			if (interpolDescription.equals(destDescription)){
				if (srcData.getDataID() == interpolDataID)
					return interpolData;
				else 
					throw new Exception ("Falsche InterpolDataID");
			}else
				throw new Exception ("Falsche InterpolDescription");
		}else {
			throw new Exception("Keine Gelaendedaten interpoliert");
		}
	}
	
	
	/**
	 * gibt den Typ des Interpolators zurück
	 * @return String
	 */
	public String getInterpolType(){
		return "Minimum-Interpolator";
	}
	
	
	/**
	 * Interpoliert ein Geländemodell auf das gewünschte Zielraster
	 * @param srcData SpatialDataSource
	 * @param interpolDesc InterpolationDescription
	 * @throws Exception
	 */
	public void interpol(SpatialDataSource srcData, InterpolationDescription interpolDesc) throws Exception {
		short[][][] datas = null;
		int used_datas = 0;
		int maxX = 0;
		int maxY = 0;
		int minX = 0;
		int minY = 0;
		int oX = 0;
		int oY = 0;
		int x = 0;
		int y = 0;
		
		this.mainApplet.log(1, "Interpol aufgerufen zu Gelaende-Daten aus: " + srcData.getFileName());
		this.mainApplet.log(2,"Interploations-Vorschriften: "+interpolDesc.toString());
		
		// Reuse needs both an equal description and the same source data ID; otherwise the grid is
		// rebuilt.
		if (dataInterpol){
			// Prüfen, ob bereits die gewünschten Daten interpoliert wurden
			if (! interpolDesc.equals(interpolDescription))
				dataInterpol = false;
			if (! (srcData.getDataID() == interpolDataID))
				dataInterpol = false;
			
			if (dataInterpol){
				this.mainApplet.log(1, "Daten schon interpoliert");
				return; 
			}
		}
		
		// The flag is cleared before any work, so an exception below leaves the object reporting
		// no interpolated data.
		dataInterpol = false;
		
		this.interpolDescription = interpolDesc;
		this.interpolDescription.check();
		
		// Only the first layer of the source data is read. The window bounds are the description's
		// fractions times the layer size, truncated; for a 1250-wide layer, minX 0.2 gives 250 and
		// maxX 1.0 gives 1250, which is then clamped to 1249.
		datas = srcData.getData(); 
		
		minX = (int) (datas[used_datas].length * interpolDesc.minX);
		maxX = (int) (datas[used_datas].length * interpolDesc.maxX);
		minY = (int) (datas[used_datas][0].length * interpolDesc.minY);
		maxY = (int) (datas[used_datas][0].length * interpolDesc.maxY);
		
		// Extremfall (revisieren!!):
		if (maxX >= datas[used_datas].length) maxX = datas[used_datas].length-1;
		if (maxY >= datas[used_datas][0].length) maxY = datas[used_datas][0].length-1;
		
		this.mainApplet.log(2, "Zu interplierender Bereich: " + minX + " / " + minY + " / " + maxX + " / " + maxY);
			
		if ((minX > maxX) || (minY > maxY)){
			throw new Exception("Zu interpolierender Bereich hat negative Groesse");
		}
		
		this.mainApplet.log("Es soll Rasterfeld der Größe " + this.interpolDescription.destWidth + " x " + this.interpolDescription.destHeight + " erzeugt werden ");
		interpolData = new short[this.interpolDescription.destWidth][];
		for (x=0; x<interpolData.length; x++)
			interpolData[x] = new short[this.interpolDescription.destHeight];
		
		mainApplet.log(2, "Führe nun Minimumsinterpolation aus...");
		for (x=0; x<this.interpolDescription.destWidth; x++)
			for (y=0; y < this.interpolDescription.destHeight; y++){
				
				// Each target index maps linearly onto the window with integer division, so the
				// first and last target cells hit minX and maxX exactly. With minX 0, maxX 1249
				// and destWidth 50, x = 1 gives 1249/49 = 25.
				oX = minX + x*(maxX-minX)/(this.interpolDescription.destWidth-1);
				oY = minY + y*(maxY-minY)/(this.interpolDescription.destHeight-1);
				interpolData[x][y] = datas[used_datas][oX][oY];
			}
		mainApplet.log(2, "...erfolgreich.");
		// The flag and the ID are set only after the grid is complete.
		dataInterpol = true;
		interpolDataID = srcData.getDataID();
	}
}
