/*
 * Holds the X and Y size of the terrain geometry, with a bounds check and a field-by-field
 * comparison.
 */
package ani3d;

public class SpatialGeometryDescription {

    float geoSizeX = 10.0f;
    float geoSizeY = 10.0f;
    
    public SpatialGeometryDescription() {
    }
    
    public void check() throws Exception {
        // Both sizes must lie strictly between 1 and 100; the defaults of 10 pass.
        if (geoSizeX <= 1 | geoSizeX >= 100) throw new Exception("SpatialGeometryDescription: GeoSize ouf of bounds");
        if (geoSizeY <= 1 | geoSizeY >= 100) throw new Exception("SpatialGeometryDescription: GeoSize ouf of bounds");
    }

    
    /**
     * Overloads rather than overrides Object.equals, so it is used only when the argument's static
     * type is this class; floats are compared exactly.
     */
    public boolean equals(SpatialGeometryDescription spgd) {
        if (geoSizeX != spgd.geoSizeX) return false;
        if (geoSizeY != spgd.geoSizeY) return false;
        return true;
    }

    public String toString() {
        String desString = null;
         
        
        return desString;
    }

}
