/*
 * Holds one detail layer's settings: a structure file, an MPO file, a scale vector and a size in
 * raster points. check rejects missing file names, sizes below 1 and any scale component that is
 * not positive.
 */
package ani3d;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class DetailLayerDescription {
   String         structureFileName=null;
   String         mpoFileName=null;
   Vector3d       scale=null;
   int            sizeXInRasterPoints=1;
   int            sizeYInRasterPoints=1;


   /**
     Diese Methode testet diese DetailBeschreibung auf Korrektheit.
     @exception    Wirft eine Exception, falls die Beschreibung fehlerhaft ist.
   **/
   public void check() throws Exception {
    if ( (mpoFileName==null) || (structureFileName==null) ) throw new Exception("DetailLayerDescription: Filenames nicht gesetzt");
    if (sizeXInRasterPoints <= 0 || sizeYInRasterPoints <= 0) throw new Exception("DetailLayerDescription: sizeInRasterPoints out of bounds");
    if (scale == null || scale.x <= 0.0 || scale.y <= 0.0 || scale.z <= 0.0) throw new Exception ("DetailLayerDescription: Scale out of bounds");
   }



   /**
     Diese Methode testet, ob diese DetailLayer-Beschreibung mit der gegebenen übereinstimmt.
   **/
     public boolean equals(DetailLayerDescription dLDes) throws Exception {

    // File names are compared ignoring case; sizes and scale components are compared exactly. A
    // null name or scale on either side throws, so both objects should pass check first. This
    // overload takes DetailLayerDescription rather than Object, so it is chosen only where the
    // argument's static type matches.
    if (!mpoFileName.toLowerCase().equals(dLDes.mpoFileName.toLowerCase())) return false;
    if (!structureFileName.toLowerCase().equals(dLDes.structureFileName.toLowerCase())) return false;
    if (sizeXInRasterPoints != dLDes.sizeXInRasterPoints) return false;
    if (sizeYInRasterPoints != dLDes.sizeYInRasterPoints) return false;
    if ( scale.x != dLDes.scale.x) return false;
    if ( scale.y != dLDes.scale.y) return false;
    if ( scale.z != dLDes.scale.z) return false;
    return true;
  }




   public String toString() {
    return "";
   }
}
