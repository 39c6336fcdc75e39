/*
 * Loads terrain data into a minimum and a maximum height for every pixel. The constructor resolves
 * the file name to a URL, chooses a loader by extension, and passes any failure to
 * mainApplet.setError instead of throwing. For GIF input, a companion .tab file is read first into
 * a color table. Each image pixel is then matched to the nearest table color, and that entry's
 * height range is stored in data by band, column and row.
 */
package ani3d;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.image.Raster;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedList;

public class DataSource {
    private MainApplet mainApplet=null;
    private boolean dataLoaded=false;
    private String fileName=null;
    /**
     * Filled by loadColorHeightTable, which loadSurfaceDataFromGIF calls before it matches any
     * pixel.
     */
    private DataSource.ColorHeightTableEntry[] colorHeightTable=null;
    private int dataWidth=0;
    private int dataHeight=0;
    /**
     * data[0][x][y] holds the minimum and data[1][x][y] the maximum height for pixel column x and
     * row y.
     */
    private short[][][] data=null;
    
    /**
     * One .tab line. color packs the channels as R + 256·G + 65536·B, while matching uses the
     * separate channel fields.
     */
    class ColorHeightTableEntry {
      int   color=0;
      int   colorR=0;
      int   colorG=0;
      int   colorB=0;
      short minHeight=0;
      short maxHeight=0;
    }
    
    public DataSource(MainApplet mA, String Filename) {
     String    ext=null;
     String    s=null;
     URL       dataURL=null;
     
     mainApplet=mA;
     fileName=Filename;
     mainApplet.log(1, "DataSource-Konstruktor aufgerufen mit Filename = "+fileName);
     
     // URL auflösen
     dataURL=mainApplet.getResourceURL(fileName);
     mainApplet.log(2, "URL aufgelöst: "+dataURL.toString());
     
     // File-Extension behandeln
     
     try {
      // Keeps only the text after the last dot, so "area.v2.GIF" gives "gif"; a name without a dot
      // is used whole.
      s=fileName;
      while (s.indexOf(".") >= 0) s=s.substring(s.indexOf(".")+1, s.length());
      ext=s.toLowerCase();
      mainApplet.log(2, "File-Extension: "+ext);
      
      // Each loader returns early, so reaching setError below means the extension matched neither
      // case.
      if (ext.equals("gif")) {
       loadSurfaceDataFromGIF(dataURL);
       return;
      }
      
      if (ext.equals("dgm")) {
       loadSurfaceDataFromDGM(dataURL);
       return;
      }
      
      mainApplet.setError("Nicht unterstütztes Format für die Geländedaten");
      
     } catch (Exception e) {
      // Parse and I/O exceptions from either loader end here, so the constructor does not throw
      // and data may stay null.
      mainApplet.setError("Fehler beim Lesen der Geländedaten: "+e.getMessage());      
     }
    }
  
  
    private short colorToHeight(int r, int g, int b) throws Exception {
     
     short h=0;
     return h;
    }
    
    private void loadColorHeightTable() throws Exception {
     String   tabFileName=null;
     URL      dataURL=null;
     InputStream      inStream=null;
     BufferedReader   in=null;
     String   line=null;
     String   t1=null;
     String   s=null;
     String   sMinH=null;
     String   sMaxH=null;
     int      colorR=0;
     int      colorG=0;
     int      colorB=0;
     
     short    minHeight=0;
     short    maxHeight=0;
     
     int      countLines=0;
     LinkedList list=null;
     ColorHeightTableEntry cHTableEntry=null;
     
     mainApplet.log(1, "LoadColorHeightTable aufgerufen");
     // Cuts the name at the first ".gif", found case-insensitively, and appends ".tab", so
     // "Map.GIF" becomes "Map.tab". The GIF loader runs only for a "gif" extension, so a match is
     // present.
     tabFileName=fileName.substring(0, fileName.toLowerCase().indexOf(".gif"));
     tabFileName=tabFileName+".tab";
     mainApplet.log(2, "Tab-Filename: "+tabFileName);
     
     // URL des TAB-Files bestimmen
     dataURL=mainApplet.getResourceURL(tabFileName);
     mainApplet.log(2, "URL für TAB-File erzeugt: "+dataURL.toString());
     
     // Stream zur URL öffnen
     mainApplet.log(2, "Versuche URL zu öffnen...");
     inStream=dataURL.openStream();
     in=new BufferedReader(new InputStreamReader(inStream));
     mainApplet.log(2, "...erfolgreich");
     
     // Alle Zeilen aus dem TAB-File auslesen
     mainApplet.log(1, "Lese TabFile-Zeilen...");
     list=new LinkedList();
     // The finally block closes the reader even when a line fails to parse; the exception still
     // reaches the constructor's catch.
     try {
     while ( (line=in.readLine()) != null ) {
      // Leerzeilen überspringen
      if (line.trim().length() == 0) continue;
      // Each line needs five fields separated by single spaces: R G B minHeight maxHeight. Fewer
      // spaces make indexOf return -1 and substring throw; a double space gives an empty token
      // that Integer.decode rejects.
      t1=line.substring(0, line.indexOf(" "));
      s=line.substring(line.indexOf(" ") +1, line.length());
      // Integer.decode also accepts 0x and # hex forms, and a leading zero means octal, so "010"
      // reads as 8.
      colorR=Integer.decode(t1).intValue();
      t1=s.substring(0, s.indexOf(" "));
      s=s.substring(s.indexOf(" ") +1, s.length());
      colorG=Integer.decode(t1).intValue();
      t1=s.substring(0, s.indexOf(" "));
      s=s.substring(s.indexOf(" ") +1, s.length());
      colorB=Integer.decode(t1).intValue();
      
      sMinH=s.substring(0, s.indexOf(" "));
      sMaxH=s.substring(s.indexOf(" ") + 1, s.length());
      
      // shortValue keeps the low 16 bits, so heights above 32767 wrap to negative values.
      minHeight=Integer.decode(sMinH).shortValue();
      maxHeight=Integer.decode(sMaxH).shortValue();
      
      mainApplet.log(2, "Zeile dekodiert: R="+colorR+" G="+colorG+" B="+colorB+" minHeight="+minHeight+" maxHeight="+maxHeight);
      
      cHTableEntry=new ColorHeightTableEntry();
      cHTableEntry.colorR=colorR;
      cHTableEntry.colorG=colorG;
      cHTableEntry.colorB=colorB;
      // Example: R=10, G=20, B=30 gives 10 + 5120 + 1966080 = 1971210.
      cHTableEntry.color=colorR + colorG*256 + colorB*256*256;
      cHTableEntry.minHeight=minHeight;
      cHTableEntry.maxHeight=maxHeight;
      list.add(cHTableEntry);
      countLines++;
     }
     } finally {
     in.close();
     }
     mainApplet.log(1, "...erfolgreich");
     // Alles umkopieren in eine ordentliche, effiziente Tabelle
     colorHeightTable=new ColorHeightTableEntry[countLines];
     for (int i=0; i<countLines; i++) {
      colorHeightTable[i] = (ColorHeightTableEntry) list.get(i);
      mainApplet.log(2, "Farb-Hoehe-Eintrag "+i+":   color = "+colorHeightTable[i].color+"  minHoehe = "+colorHeightTable[i].minHeight+"  maxHoehe = "+colorHeightTable[i].maxHeight);
     }
    }
    
    
    private void loadSurfaceDataFromDGM(URL dataURL) throws Exception {
      mainApplet.log(1, "LoadSurfaceDataFromDGM aufgerufen");
    }
    
    private void loadSurfaceDataFromGIF(URL dataURL) throws Exception {
     int[] colorArray=null;
     Raster  raster=null;
     int     col=0;
     int     bestFit=0;
     int     Fit=0;
     short   minHeight=0;
     short   maxHeight=0;
     int     i, k;
     int     length;
     
     mainApplet.log(1, "LoadSurfaceDataFromGIF aufgerufen");
     mainApplet.log(2, "Lade nun die Farb-Hoehe-Tabelle: ");
     loadColorHeightTable();
     mainApplet.log(2, "Lade nun das GIF-File: "+dataURL.toString());
     
     // The stride of 4 below relies on the raster having four samples per pixel; only the first
     // three take part in matching.
     raster=new TextureLoader(dataURL, mainApplet).getImage().getImage().getRaster();
     dataWidth=raster.getWidth();
     dataHeight=raster.getHeight();
     // Samples come row by row, so sample index i belongs to pixel i/4.
     colorArray=raster.getPixels(0,0, dataWidth, dataHeight, colorArray);
     mainApplet.log(2, "Gelesen: ==> Breite: "+dataWidth+" Hoehe: "+dataHeight);
     mainApplet.log(2, "Gelesene Pixel: "+colorArray.length);
     if (dataWidth*dataHeight <= 0) throw new Exception("Keine Daten gelesen aus GIF-Datei");
     
     // Wir legen ein Daten-Array an: 1. Level: Min und Max, 2. Level: Breite, 3. Level: Höhe.
     data=new short[2][][];
     data[0]=new short[dataWidth][];
     data[1]=new short[dataWidth][];
     for (col=0; col<dataWidth; col++) {
      data[0][col]=new short[dataHeight];
      data[1][col]=new short[dataHeight];
     }
    
     // Wir lesen das GIF nun Pixel für Pixel in einem Codierungsverfahren ein, bei dem benachbarte Pixel gleicher Farbe zusammengefasst werden
     for (i=0; i<colorArray.length; i +=4*length) {
      length=1;
      // The bound i+length*4+3 keeps the whole next pixel inside the array; the fourth sample is
      // ignored when comparing.
      while (i+length*4+3 < colorArray.length &&  ( colorArray[i+length*4]==colorArray[i] &&
                                                   colorArray[i+length*4+1]==colorArray[i+1] &&
                                                   colorArray[i+length*4+2]==colorArray[i+2]) ) {
       length++;
      }
      
      // Nun ordnen wir die Farbe dem Höhenbereich zu
      minHeight=0;
      maxHeight=0;
      // Distance is the sum of absolute channel differences: pixel (100,150,200) against entry
      // (90,150,210) gives 20. With channels in 0–255 the distance is at most 765, below 900, so a
      // nonempty table always yields a match. Ties keep the earlier entry, and an empty table
      // leaves both heights at 0.
      bestFit=900;
      for (k=0; k<colorHeightTable.length; k++) {
       Fit=java.lang.Math.abs(colorArray[i]-colorHeightTable[k].colorR) + java.lang.Math.abs(colorArray[i+1]-colorHeightTable[k].colorG) + java.lang.Math.abs(colorArray[i+2]-colorHeightTable[k].colorB);
       if (Fit < bestFit) {
        bestFit = Fit;
        minHeight=colorHeightTable[k].minHeight;
        maxHeight=colorHeightTable[k].maxHeight;
       }
      }
      
      // Nun schreiben wir alles in das Daten-Array
      for (k=i/4; k<i/4+length; k++) {
       // Pixel k lands at column k % dataWidth and row k / dataWidth; with width 200, k = 450
       // gives column 50, row 2.
       data[0][k % dataWidth][k / dataWidth]=minHeight;
       data[1][k % dataWidth][k / dataWidth]=maxHeight;
      }
     }
     mainApplet.log(2, "Hoehen aus GIF-File erfolgreich eingelesen.");     
     mainApplet.log(2, " "+data[0][0][0]);
     mainApplet.log(2, " "+data[1][0][0]);
     
    }
}
