/*
 * Holds one surface layer's file name and a brightness defaulting to 1.
 */
package ani3d;

public class SurfaceLayerDescription {

    String fileName = null;
    float  brightness = 1.0f;
    
    public SurfaceLayerDescription() {};
    
}
