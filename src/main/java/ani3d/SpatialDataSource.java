/*
 * Loads terrain heights for the applet from a resource, and the file's extension picks the loader.
 * For GIF input it first reads a colour-to-height table (base name plus .tab.txt) and a
 * four-number spatial reference (base name plus .loc.txt). It then matches each run of equal
 * pixels to the nearest table colour and stores that colour's minimum and maximum heights. The
 * constructor does all the loading and reports failures through the applet's setError instead of
 * throwing, so the public getters throw until a load has finished. data[0] holds minimum and
 * data[1] maximum heights, each indexed by column then row.
 */
package ani3d;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.image.Raster;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedList;

import javax.vecmath.Vector4f;

public class SpatialDataSource {
    private MainApplet mainApplet = null;

    /**
     * Set only at the end of a constructor run that finished without error; every public getter
     * checks it.
     */
    private boolean dataLoaded = false;

    private String fileName = null;

    private int dataID = 0;

    /**
     * Filled by loadColorHeightTable in file line order; the GIF loader searches it once for each
     * run of equal pixels.
     */
    private ColorHeightTableEntry[] colorHeightTable = null;

    private int dataWidth = 0;

    private int dataHeight = 0;

    private short[][][] data = null;

    /**
     * Four values from the .loc.txt file, where the first is smaller than the third and the second
     * smaller than the fourth.
     */
    private Vector4f spatialReference = null;


    /**
     * One table row: an RGB colour and the height range it stands for; color packs red, green and
     * blue with red in the low byte.
     */
    class ColorHeightTableEntry {
        int color  = 0;
        int colorR = 0;
        int colorG = 0;
        int colorB = 0;

        short minHeight = 0;
        short maxHeight = 0;

        public ColorHeightTableEntry() {};
    }
    
    
    public SpatialDataSource(MainApplet mainAppletIn, String fileNameIn) {
        mainApplet = null;
        colorHeightTable = null;
        mainApplet = mainAppletIn;
        fileName = fileNameIn;
        // Takes the next value of the static counter in Tools.
        dataID = Tools.makeID();

        mainApplet.log(1, "DataSource-Konstruktor aufgerufen mit Filename = " + fileName);
        mainApplet.log(2, "Data-ID generiert: " + dataID);
        
        URL imageURL = mainApplet.getResourceURL(fileName);
        mainApplet.log(2, "URL aufgelöst: " + imageURL.toString());

        try {
            String str = fileName;
            // Cuts the name after each dot in turn, leaving only the text after the last one:
            // "maps/alps.v2.GIF" becomes "GIF", then "gif"; a name without a dot is used whole.
            int cursor = 0;
            while ((cursor = str.indexOf(".")) >= 0) str = str.substring(cursor + 1, str.length());
            String fileEnding = str.toLowerCase();
            mainApplet.log(2, "File-Extension: " + fileEnding);
            // Matching ignores case because of the lowercasing above; any other ending sets an
            // error and returns with dataLoaded still false.
            if (fileEnding.equals("gif")) 
                loadSurfaceDataFromGIF(imageURL);
            else if (fileEnding.equals("dgm"))
                   loadSurfaceDataFromDGM(imageURL);
                else {
                    mainApplet.setError("Nicht unterstütztes Format für die Geländedaten");
                    return;
                }
                
        } catch (Exception e) {
            // Any exception from the loaders ends up here, including a missing side file or a
            // malformed line, so the constructor never throws and callers learn of failure only
            // through the getters.
            mainApplet.setError("Fehler beim Lesen der Geländedaten: " + e.getMessage());
            return;
        }
        dataLoaded = true;        
        mainApplet.log(2, "Gelaendedaten erfolgreich geladen.");
    }

    
    private short colorToHeight(int r, int g, int b) throws Exception {
        return 0;
    }
    
    /**
     * Like the other getters, throws when loading failed rather than returning null.
     */
    public short[][][] getData() throws Exception {
        if (dataLoaded)
            return data;
        else throw new Exception ("Keine Gelaendedaten geladen");
    }

    public int getDataID() throws Exception {
        if (dataLoaded)
            return dataID;
        else throw new Exception ("Keine Gelaendedaten geladen");
    }

    public String getFileName() throws Exception {
        if (dataLoaded)
            return fileName;
        else throw new Exception ("Keine Gelaendedaten geladen");
    }

    public Vector4f getSpatialReference() throws Exception {
        if (dataLoaded)
            return spatialReference;
        else throw new Exception ("Keine Gelaendedaten geladen");
    }

    
    /**
     * Reads the .tab.txt file beside the GIF. Each non-blank line holds red, green, blue, minimum
     * height and maximum height separated by single spaces, and becomes one entry.
     */
    private void loadColorHeightTable() throws Exception {
        int   colorR = 0;
        int   colorG = 0;
        int   colorB = 0;
        int   minHeight = 0;
        int   maxHeight = 0;
        LinkedList tableEntries = null;
        InputStream tabFile = null;
        BufferedReader tabReader = null;
        int countLines = 0;
        
         
        mainApplet.log(1, "LoadColorHeightTable aufgerufen");
        // The base name is everything before the first ".gif" found regardless of case; this
        // method is reached only from the GIF loader, so that text is present.
        String baseName = fileName.substring(0, fileName.toLowerCase().indexOf(".gif"));
        String tabFilename = baseName+".tab.txt";
        mainApplet.log(2, "Tab-Filename: " + tabFilename);
        URL tabFileURL = mainApplet.getResourceURL(tabFilename);
        mainApplet.log(2, "URL für TAB-File erzeugt: " + tabFileURL.toString());
        mainApplet.log(2, "Versuche URL zu öffnen..." );
        tabFile = tabFileURL.openStream();
        tabReader = new BufferedReader(new InputStreamReader(tabFile));
        mainApplet.log(2, "...erfolgreich");

        mainApplet.log(1, "Lese TabFile-Zeilen...");
        String aktLine = null;
        tableEntries = new LinkedList();
        try {
        while ((aktLine = tabReader.readLine()) != null) {
            //Leerzeilen überspringen
            if (aktLine.trim().length() == 0) continue;
            int cursor = 0;
            // Each field is cut at the next space, so fields need exactly one space between them;
            // a doubled space leaves an empty field and Integer.decode throws. decode also accepts
            // forms such as 0x1F or #1F.
            String redVal = aktLine.substring(cursor, aktLine.indexOf(" "));
            cursor = aktLine.indexOf(" ");
            aktLine = aktLine.substring(cursor + 1, aktLine.length());
            colorR = Integer.decode(redVal).intValue();

            cursor = 0;
            String greenVal = aktLine.substring(cursor, aktLine.indexOf(" "));
            cursor = aktLine.indexOf(" ");
            aktLine = aktLine.substring(cursor + 1, aktLine.length());
            colorG = Integer.decode(greenVal).intValue();

            cursor = 0;
            String blueVal = aktLine.substring(cursor, aktLine.indexOf(" "));
            cursor = aktLine.indexOf(" ");
            aktLine = aktLine.substring(cursor + 1, aktLine.length());
            colorB = Integer.decode(blueVal).intValue();

            cursor = 0;
            String minHeightVal = aktLine.substring(cursor, aktLine.indexOf(" "));
            cursor = aktLine.indexOf(" ");
            aktLine = aktLine.substring(cursor + 1, aktLine.length());
            // shortValue keeps the low 16 bits, so a height such as 40000 is stored as -25536.
            minHeight = Integer.decode(minHeightVal).shortValue();

            // The maximum height is the whole rest of the line, so any trailing text after it
            // makes decode fail.
            String maxHeightVal = aktLine;
            maxHeight = Integer.decode(maxHeightVal).shortValue();
            
            mainApplet.log(2, "Zeile dekodiert: R=" + colorR + " G=" + colorG + " B=" + colorB + " minHeight=" + minHeight + " maxHeight=" + maxHeight);
            ColorHeightTableEntry chte = new ColorHeightTableEntry();
            chte.colorR = colorR;
            chte.colorG = colorG;
            chte.colorB = colorB;
            // Packs with red lowest: R=1, G=2, B=3 gives 1 + 512 + 196608 = 197121.
            chte.color  = colorR + 256 * colorG + 256 * 256 * colorB;
            chte.minHeight = (short)minHeight;
            chte.maxHeight = (short)maxHeight;
            tableEntries.add(chte);
            countLines++;
            
        }
        } finally {
        // Closed even when a line fails to parse; the exception still propagates to the
        // constructor.
        tabReader.close();
        }
        mainApplet.log(1, "...erfolgreich");
        // Copied into an array by index, keeping the order in which the lines appeared.
        colorHeightTable = new ColorHeightTableEntry[countLines];
        for (int x = 0; x < countLines; x++) {
            colorHeightTable[x] = (ColorHeightTableEntry)tableEntries.get(x);
            mainApplet.log(2, "Farb-Hoehe-Eintrag " + x + ":   color = " + colorHeightTable[x].color + "  minHoehe = " + colorHeightTable[x].minHeight + "  maxHoehe = " + colorHeightTable[x].maxHeight);
        }
    }

    
    /**
     * Reads the first line of the .loc.txt file beside the GIF as four space-separated floats. It
     * rejects them unless the first is below the third and the second below the fourth: "0 0 10
     * 20" passes, while "5 0 5 20" fails.
     */
    private void loadSpatialReference() throws Exception {
        String locFileName = null;
        URL locFileURL = null;
        InputStream locFile = null;
        BufferedReader locReader = null;
        String locLine = null;
        float spatialRef[] = new float[4];
        
        mainApplet.log(1, "LoadSpatialReference aufgerufen");
        String baseName = fileName.substring(0, fileName.toLowerCase().indexOf(".gif"));
        locFileName = baseName+".loc.txt";
        mainApplet.log(2, "Loc-Filename: " + locFileName);
        locFileURL = mainApplet.getResourceURL(locFileName);
        mainApplet.log(2, "URL für Loc-File erzeugt: " + locFileURL.toString());
        mainApplet.log(2, "Versuche URL zu öffnen..." );
        locFile = locFileURL.openStream();
        locReader = new BufferedReader(new InputStreamReader(locFile));
        mainApplet.log(2, "...erfolgreich");
        mainApplet.log(1, "Lese Loc-File-Zeilen...");

        try {
        locLine = locReader.readLine();
        if (locLine == null) throw new Exception("Keine Zeile in Loc-File gefunden");
        
        for (int x = 0; x < 4; x++) {
            String aktNumber;
            
            // The first three numbers end at a space; the fourth is the rest of the line.
            if (x < 3) {
                aktNumber = locLine.substring(0, locLine.indexOf(" "));
                locLine = locLine.substring(locLine.indexOf(" ") + 1, locLine.length());
            } else aktNumber = locLine;
            spatialRef[x] = Float.valueOf(aktNumber).floatValue();
        }
        } finally {
        locReader.close();
        }
        mainApplet.log(1, "...erfolgreich");
        if (spatialRef[0] >= spatialRef[2]) throw new Exception("Spatial Reference ist ungültig");
        if (spatialRef[1] >= spatialRef[3]) throw new Exception("Spatial Reference ist ungültig");

        spatialReference = new Vector4f(spatialRef);
        mainApplet.log(2, "SpatialReference ist gelesen: " + spatialRef[0] + " / " + spatialRef[1] + " / " + spatialRef[2] + " / " + spatialRef[3]);
    }

    private void loadSurfaceDataFromDGM(URL imageURL) throws Exception {
        mainApplet.log(1, "LoadSurfaceDataFromDGM aufgerufen");
    }
    
    
    
        /**
         * The table and the spatial reference load before the image, so a missing or broken side
         * file stops loading before the image is read.
         */
        private void loadSurfaceDataFromGIF(URL imageURL) throws Exception {
        int[] pixels = null;
        
        Raster raster = null;
        TextureLoader textureLoader = null;
        short minHeight = 0;
        short maxHeight = 0;
        
        
        mainApplet.log(1, "LoadSurfaceDataFromGIF aufgerufen");
        mainApplet.log(2, "Lade nun die Farb-Hoehe-Tabelle: ");
        loadColorHeightTable();
        mainApplet.log(2, "Lade nun die SpatialReference: ");
        loadSpatialReference();
        mainApplet.log(2, "Lade nun das GIF-File: " + imageURL.toString());
        textureLoader = new TextureLoader(imageURL, mainApplet);
        
        raster = textureLoader.getImage().getImage().getRaster();
        dataWidth = raster.getWidth();
        dataHeight = raster.getHeight();
        // The loops below treat this sample array as four values per pixel, the first three being
        // red, green and blue, so pixel p starts at index 4p.
        pixels = raster.getPixels(0, 0, dataWidth, dataHeight, pixels);
        mainApplet.log(2, "Gelesen: ==> Breite: " + dataWidth + " Hoehe: " + dataHeight);
        mainApplet.log(2, "Gelesene Pixel: " + pixels.length);
        
        // An empty image is rejected before any grid is allocated.
        if (dataWidth * dataHeight <= 0) throw new Exception("Keine Daten gelesen aus GIF-Datei");

        data = new short[2][][];
        data[0] = new short[dataWidth][];
        data[1] = new short[dataWidth][];
        for (int x = 0; x < dataWidth; x++) {
            data[0][x] = new short[dataHeight];
            data[1][x] = new short[dataHeight];
        }

        
        for (int x = 0; x < pixels.length;) {
            // count the following pixels of the same colour, so the table lookup is done once per run
            int i = 1;
            // i ends as the run length. It stops at the first pixel whose red, green or blue
            // differs, or at the end of the array: for pixels A A A B, i is 3 at x = 0. The fourth
            // sample is not compared.
            for (i = 1; (x + i * 4 + 3) < pixels.length; i++)
                if (pixels[x + i * 4    ] != pixels[x    ]) break; else
                if (pixels[x + i * 4 + 1] != pixels[x + 1]) break; else
                if (pixels[x + i * 4 + 2] != pixels[x + 2]) break;
                    

            minHeight = 0;
            maxHeight = 0;
            // Finds the nearest entry by the sum of absolute RGB differences: pixel (100,150,200)
            // against entry (110,140,200) scores 20. Only scores below 900 count, and a tie keeps
            // the earlier entry. With no match or an empty table, the run gets heights 0.
            int shortestColorDiff = 900;
            for (int e = 0; e < colorHeightTable.length; e++) {
                int diffR = Math.abs(pixels[x] - colorHeightTable[e].colorR);
                int diffG = Math.abs(pixels[x+1] - colorHeightTable[e].colorG);
                int diffB = Math.abs(pixels[x+2] - colorHeightTable[e].colorB);
                int colorDiff = diffR + diffG + diffB;
                if (colorDiff < shortestColorDiff) {
                    shortestColorDiff = colorDiff;
                    minHeight = colorHeightTable[e].minHeight;
                    maxHeight = colorHeightTable[e].maxHeight;
                }
            }
            // Pixel indices run along rows: with dataWidth 4, pixel 9 goes to column 1, row 2.
            for (int y = x / 4; y < ((x / 4) + i); y++) {
                data[0][y % dataWidth][y / dataWidth] = minHeight;
                data[1][y % dataWidth][y / dataWidth] = maxHeight;
            }
            // Moves past the i pixels just written.
            x += 4 * i;
        }
        mainApplet.log(2, "Hoehen aus GIF-File erfolgreich eingelesen.");
        mainApplet.log(2, " " + data[0][0][0]);
        mainApplet.log(2, " " + data[1][0][0]);
    
    }
}
