/*
 * Describes surface texture layers as parallel arrays of file names and brightnesses, with a
 * validity check, a comparison and a text form.
 */
package ani3d;

public class SurfaceAppearanceDescription {

    String[] layerFileName = null;

    float[] layerBrightness = null;

    public SurfaceAppearanceDescription() {};
    
    public void check() throws Exception {
        // Both arrays must be set and equal in length, since a null array throws
        // NullPointerException here; every brightness must lie in 0 to 1 inclusive.
        if (layerFileName.length != layerBrightness.length) throw new Exception("SurfaceAppearance.Check: Anzahl Filenames != Anzahl Brightnesses");
        for (int x = 0; x < layerBrightness.length; x++)
            if (layerBrightness[x] < 0 | layerBrightness[x] >  1)
                throw new Exception("SurfaceAppearance.Check: Brightness out of Bounds");
    }

    public boolean equals(SurfaceAppearanceDescription sad) throws Exception {
        // This object is checked first, so an invalid one throws instead of returning false; file
        // names are compared ignoring case, brightnesses exactly.
        check();
        if (sad == null || sad.layerBrightness == null || sad.layerFileName == null) return false;
        if (sad.layerBrightness.length != layerBrightness.length) return false;
        if (sad.layerFileName.length != layerFileName.length) return false;
        for (int x = 0; x < layerFileName.length; x++) {
            if (layerBrightness[x] != sad.layerBrightness[x]) return false;
            if (!layerFileName[x].toLowerCase().equals(sad.layerFileName[x].toLowerCase())) return false;
        }
        
        return true;
    }
    
    public String toString() {
        String desString = null;
        
        desString = "";
        // Returns an empty string when either array is unset.
        if (layerFileName == null || layerBrightness == null) return desString;
        for (int x = 0; x < layerFileName.length; x++) 
            desString += "  " + layerFileName[x] + " mit bright: " + layerBrightness[x];
        return desString;
    }
    
}
