/*
 * Builds a Java 3D QuadArray terrain surface from a height grid. The constructor runs the
 * interpolator on the data source, then createGeometry fetches the interpolated grid and turns
 * each cell into one quad. Errors are reported through the applet's setError and leave geoCreated
 * false, so getGeometry throws until construction has succeeded.
 */
package ani3d;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class SpatialGeometry {
    /**
     * Side length of the square over which the grid is spread in x and z, centred on the origin.
     */
    private final float geoSize = 10.0f;
    private MainApplet mainApplet = null;
    private SpatialDataSource spData = null;
    private Interpolator interpolator = null;
    private InterpolationDescription interpolDescription = null;
    private SpatialGeometryDescription geometryDescription = null;
    private boolean geoCreated = false;
    private QuadArray spGeometry = null;
    
    public SpatialGeometry(MainApplet mainAppletIn, SpatialDataSource spDataIn, Interpolator interpolatorIn, InterpolationDescription interpolDescriptionIn, SpatialGeometryDescription geoDIn) {
        mainApplet = mainAppletIn;
        
        mainApplet.log(1, "SpatialGeometry-Konstruktor aufgerufen");
        spData = spDataIn;
        interpolator = interpolatorIn;
        interpolDescription = interpolDescriptionIn;
        geometryDescription = geoDIn;
        geoCreated = false;
        mainApplet.log(2, "Interploations-Vorschriften: " + interpolDescription.toString());
        mainApplet.log(2, "Geometry-Parameter: " + geometryDescription.toString());
        mainApplet.log(2, "Verwendeter Interpolator: " + interpolator.getInterpolType());
        
        try {
            mainApplet.log(2, "Verwendeter DataSource: " + spData.getFileName());
            // interpol runs before createGeometry reads the grid through getData with the same
            // source and description.
            interpolator.interpol(spData, interpolDescription);
            createGeometry();
            
        } catch (Exception e) {
            mainApplet.setError("Fehler beim Generieren von SpatialGeometry: " + e.getMessage());
            return;
        }
        geoCreated = true;
        mainApplet.log(2, "SpatialGeometry erfolgreich generiert.");
    }

    
    /**
     * A grid of n by m heights yields (n-1)(m-1) quads of four vertices each, so at least two rows
     * and two columns are needed for any quad to form. The vertices of a cell go (x,y), (x,y+1),
     * (x+1,y+1), (x+1,y), and every normal points straight up along +y.
     */
    private void createGeometry() throws Exception {
        short[][] interpolData = null;
        Point3f  point3f = null;
        Vector3f vector3f = null;
        float xGridWidth = 0;
        float yGridWidth = 0;
        float xShiftWert = 0;
        float yShiftWert = 0;
        float zShiftWert = 0;
        float zSkalierung = 0;
        int   startIndex = 0;     

        mainApplet.log(1, "CreateGeometry aufgerufen");

        mainApplet.log(2, "Referenziere Höhendaten");
        interpolData = interpolator.getData(spData, interpolDescription);

        mainApplet.log(2, "Erzeuge Geometrie-Objekt mit " + interpolData.length + " x " + interpolData[0].length + " Flächen");
        
        // With 11 rows each step is 10/10 = 1.0, so after the shift below row 0 sits at x = -5 and
        // row 10 at x = 5.
        xGridWidth = geoSize /  (interpolData.length - 1);
        yGridWidth = geoSize /  (interpolData[0].length - 1);
        xShiftWert = geoSize / 2f;
        yShiftWert = 0;
        zShiftWert = geoSize / 2f;
        // Heights are scaled by one thousandth, so a grid value of 1000 rises 1.0 unit; yShiftWert
        // 0 leaves height zero at y = 0.
        zSkalierung = 0.001f;
        spGeometry = new QuadArray(4 * (interpolData.length - 1) * (interpolData[0].length - 1), GeometryArray.COORDINATES | GeometryArray.NORMALS |
                                                           GeometryArray.TEXTURE_COORDINATE_2);

        point3f = new Point3f();
        vector3f = new Vector3f();
        TexCoord2f texCoord2f = new TexCoord2f();
        for (int x = 0; x < interpolData.length - 1 ; x++) {
            for (int y = 0; y < interpolData[0].length - 1 ; y++) {
                // Each cell owns four consecutive vertex slots: with m = 11 columns, cell x = 1, y
                // = 2 starts at 4 * (2 + 1 * 10) = 48.
                startIndex = 4 * (y + x * (interpolData[0].length - 1)); 
                point3f.x = x * xGridWidth - xShiftWert;
                // Grid rows map to world x, grid columns to world z, and the height to world y.
                point3f.y = (interpolData[x][y  ] - yShiftWert) * zSkalierung;
                point3f.z = y * yGridWidth - zShiftWert;
                spGeometry.setCoordinate(startIndex + 0, point3f);
                // Texture coordinates run linearly from minX at the first row to maxX at the last,
                // and from minY at the first column to maxY at the last.
                texCoord2f.x = interpolDescription.minX + (interpolDescription.maxX - interpolDescription.minX) * x / (interpolData.length - 1);
                texCoord2f.y = interpolDescription.minY + (interpolDescription.maxY - interpolDescription.minY) * y / (interpolData[0].length - 1);
                spGeometry.setTextureCoordinate(0, startIndex + 0, texCoord2f);
                vector3f.x = 0; vector3f.y = 1; vector3f.z = 0;
                spGeometry.setNormal(startIndex + 0, vector3f);

                point3f.x = x     * xGridWidth - xShiftWert;
                point3f.y = (interpolData[x  ][y+1] - yShiftWert) * zSkalierung;
                point3f.z = (y+1) * yGridWidth - zShiftWert;
                spGeometry.setCoordinate(startIndex + 1, point3f);
                texCoord2f.x = interpolDescription.minX + (interpolDescription.maxX - interpolDescription.minX) * x / (interpolData.length - 1);
                texCoord2f.y = interpolDescription.minY + (interpolDescription.maxY - interpolDescription.minY) * (y+1) / (interpolData[0].length - 1);
                spGeometry.setTextureCoordinate(0, startIndex + 1, texCoord2f);
                vector3f.x = 0; vector3f.y = 1; vector3f.z = 0;
                spGeometry.setNormal(startIndex + 1, vector3f);
                
                point3f.x = (x+1) * xGridWidth - xShiftWert;
                point3f.y = (interpolData[x+1][y+1] - yShiftWert) * zSkalierung;
                point3f.z = (y+1) * yGridWidth - zShiftWert;
                spGeometry.setCoordinate(startIndex + 2, point3f);           
                texCoord2f.x = interpolDescription.minX + (interpolDescription.maxX - interpolDescription.minX) * (x+1) / (interpolData.length - 1);
                texCoord2f.y = interpolDescription.minY + (interpolDescription.maxY - interpolDescription.minY) * (y+1) / (interpolData[0].length - 1);
                spGeometry.setTextureCoordinate(0, startIndex + 2, texCoord2f);
                vector3f.x = 0; vector3f.y = 1; vector3f.z = 0;
                spGeometry.setNormal(startIndex + 2, vector3f);
              
                point3f.x = (x+1) * xGridWidth - xShiftWert;
                point3f.y = (interpolData[x+1][y  ] - yShiftWert) * zSkalierung;
                point3f.z = y     * yGridWidth - zShiftWert;
                spGeometry.setCoordinate(startIndex + 3, point3f);           
                texCoord2f.x = interpolDescription.minX + (interpolDescription.maxX - interpolDescription.minX) * (x+1) / (interpolData.length - 1);
                texCoord2f.y = interpolDescription.minY + (interpolDescription.maxY - interpolDescription.minY) * y / (interpolData[0].length - 1);
                spGeometry.setTextureCoordinate(0, startIndex + 3, texCoord2f);
                vector3f.x = 0; vector3f.y = 1; vector3f.z = 0;
                spGeometry.setNormal(startIndex + 3, vector3f);
            }
        }
        mainApplet.log(1, "Geometry-Objekt erfolgreich erstellt");
    }
    
    /**
     * Throws until the constructor has finished without error.
     */
    public QuadArray getGeometry() throws Exception {
        if (geoCreated) {
            mainApplet.log(2, "SpatialGeometry --> getGeometry");
            return spGeometry;
        }
        else throw new Exception("GetGeometry: Es ist keine Geometrie erzeugt worden.");
    }    
     
}
