package ani3d;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.image.Raster;
import java.net.URL;
import java.util.Random;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Builds the terrain branch (geometry, surface texture and detail objects) and caches every part
 * together with the description it was built from. A later call rebuilds only the parts whose
 * description changed.
 */
public class SpatialBranchGenerator extends DetailStructureDescription {

    //BranchGroup und Std-Data für Geometry, Appearance und DetailsStructure und ihre
    //DetailLayers sowie die zuletzt verwendeten Parameter
    private MainApplet mainApplet=null;
    private BranchGroup branchGroup=null;
    private SpatialGeometry spGeometry=null;
    private Appearance spAppearance = null;
    private Shape3D spShape= null;
    private BranchGroup detailStructureBG=null;
    private BranchGroup[] detailLayerBG= null;
    private byte[][][] detailLayerMap=null;
    private ImageComponent2D[] surfaceImages=null;
    private SpatialDataSource oldSpatialData=null;
    private Interpolator oldInterpolator;
    private InterpolationDescription oldInterpolDes;
    private SurfaceAppearanceDescription oldSurfaceDes=null;
    private DetailStructureDescription oldDetailDes=null;
    private SpatialGeometryDescription oldGeometryDes=null;
    //Temporäre Kopien der Parameter für aktuellen Durchlauf
    private SpatialDataSource spatialData=null;
    private Interpolator interpolator;
    private InterpolationDescription interpolDes;
    private SurfaceAppearanceDescription surfaceDes=null;
    private DetailStructureDescription detailDes=null;
    private SpatialGeometryDescription geometryDes=null;

    public SpatialBranchGenerator (MainApplet app) {
        mainApplet=app;
        mainApplet.log("SpatialBranchGenerator-Konstruktor aufgerufen");
    }


    private void generateAppearance ()
    throws Exception {

        mainApplet.log(2, "GenerateAppearance aufgerufen");

        //Für die geladenen Bilder der Details-Layer werden noch Holder erzeugt und mit
        //alten Bildern entweder gleichgesetzt oder auf null gesetzt.
        ImageComponent2D[] awtImages =
            new ImageComponent2D [surfaceDes.layerFileName.length];
        for (int i=0; i < awtImages.length; i++) awtImages[i]=null;

        //Sind Altbilder vorhanden, so kopiere Referenzen von diesen gleichen Bildern aus dem alten
        //Appearance in den Holder uns setze in diesem entsprechend der Layer-Position
        if (oldSurfaceDes != null) {
            for (int countNeu=0; countNeu < surfaceDes.layerFileName.length; countNeu++) {
                for (int countAlt=0; countAlt < oldSurfaceDes.layerFileName.length; countAlt++) {
                    //Vergleiche die Dateinamen ohne Beachtung der Groß-/Kleinschreibung
                    if ((surfaceDes.layerFileName[countNeu]).toLowerCase().equals
                            ((oldSurfaceDes.layerFileName[countAlt]).toLowerCase())) {
                        //Bild in altem Appearance gefunden. Referenz kopieren und Abbruch
                        mainApplet.log(2,surfaceDes.layerFileName[countNeu]+" schon geladen");

                        // Images are reused by case-insensitive file name. surfaceImages is
                        // indexed like oldSurfaceDes.layerFileName, because both are replaced
                        // together after a successful rebuild.
                        awtImages[countNeu]=surfaceImages[countAlt];

                        break;
                    }
                }
            }
        }

        //Laden der Bilder, aber nur der, die nicht in Altbildern enthalten waren
        for (int count=0; count < awtImages.length; count++) {
            if (awtImages[count] == null) {
                mainApplet.log(2,"Lade nun: "+surfaceDes.layerFileName[count]);

                URL url = mainApplet.getResourceURL(surfaceDes.layerFileName[count]);
                TextureLoader texLoader = new TextureLoader(url, mainApplet);
                awtImages[count] = texLoader.getImage();
            }
	}
        mainApplet.log(2,"Laden der Images erfolgreich.");

        //Erzeugen des Appearance-Objectes mit erstem geladenem Bild der Reihe
        mainApplet.log(2,"Erstelle nun Appearance...");
        spAppearance=new Appearance();
        // Only the first layer image becomes the texture, so surfaceDes needs at least one layer
        // file name. The other images are kept only so they can be reused later.
        Texture texture = new Texture2D(
                    Texture2D.BASE_LEVEL,
                    Texture.RGBA,
                    awtImages[0].getWidth(),
                    awtImages[0].getHeight());
        texture.setImage(0, awtImages[0]);
        spAppearance.setTexture(texture);

        // The cache is replaced only after the texture was built, so a failed load leaves the
        // previous images in place.
        surfaceImages=awtImages;
        mainApplet.log(2,"...erfolgreich");
        return;
    }




    //Verteilt die Objekte eines Detail-Layers anhand seiner LayerMap und hängt sie in layerBG ein
    private void generateDetailLayerBG(int layerIndex, BranchGroup layerBG)
    throws Exception {
        //Inits
        int xAlt=0;
        int yAlt=0;
        int xNeu=0;
        int yNeu=0;
        int xZelle=0;
        int yZelle=0;
        int objektCount=0;
        String MPOName=null;
        int sizeX=0;
        int sizeY=0;
        int minX,minY,maxX,maxY;
        Vector3f ortsVektor=null;
        Vector3d skalierung=null;

//========================================================================
        //Konvertiere Maps in 0er und1er Maps mit 1=Objektanordnungsstelle
        mainApplet.log(1,"GenerateDetailLayerBG aufgereufen mit Nr: "+layerIndex);
        mainApplet.log(2,"Rekonstruiere LayerMap");
        // Any non-zero cell is set back to plain 1, which clears flags 2 and 4 from an earlier
        // placement. This matters because the map array can be shared with an earlier run (see the
        // reuse by file name), and stale flags would otherwise block every cell.
        for (yAlt=0; yAlt < detailLayerMap[layerIndex].length; yAlt++) {
            for (xAlt=0; xAlt < detailLayerMap[layerIndex][yAlt].length; xAlt++) {
                if (detailLayerMap[layerIndex][yAlt][xAlt] > 0)
                detailLayerMap[layerIndex][yAlt][xAlt]= 1;
            }
        }
//========================================================================

        //Neue Verteilung sicherstellen
        mainApplet.log(2,"Initialisiere Zufallsgenerator");
        // The generator is unseeded, so each build gives a different random layout.
        Random rand=new Random();

        //Berechne die Behandlungsmatrix für das Detail-Layer
        minX=(int)(interpolDes.minX*(detailLayerMap[layerIndex].length-1));
        maxX=(int)(interpolDes.maxX*(detailLayerMap[layerIndex].length-1));
        minY=(int)(interpolDes.minY*(detailLayerMap[layerIndex][0].length-1));
        maxY=(int)(interpolDes.maxY*(detailLayerMap[layerIndex][0].length-1));
        
	// The region must span more than one cell on both axes. Otherwise an exception is thrown,
	// which also keeps maxX-minX and maxY-minY from being 0 in the position formula below.
	if ((maxX - minX > 0) && (maxY - minY > 0)) {
            int counter=0;
            sizeX=detailDes.getLayers()[layerIndex].sizeXInRasterPoints;
            sizeY=detailDes.getLayers()[layerIndex].sizeYInRasterPoints;
            
            //Zufällige Verteilung; Abbruch nach 100 Fehlversuchen in Folge
            mainApplet.log(2,"Verteile Oberflächenstrukturen zunächst zufällig. Ausgeschnittener Bereich: ("+minX+"/"+minY+"/"+maxX+"/"+maxY+")...");
            // The random phase ends after 100 misses in a row, because every successful placement
            // resets the counter to 0. A densely filled map therefore still terminates.
            while(counter < 100) {
               //Generiere einen Zufallspunkt
               xNeu = (int) (minX + (rand.nextFloat() * (maxX - minX)));
               yNeu = (int) (minY + (rand.nextFloat() * (maxY - minY)));

               //Teste, ob die Stelle frei und belegbar ist
               counter++;
               // Map cells are bit flags. 1 means the source pixel was non-white, so the cell is
               // allowed. 2 means an object was placed there, and 4 means the cell lies in a
               // forbidden zone around an object. The test for exactly 1 accepts only allowed
               // cells that carry neither flag 2 nor flag 4.
               if (detailLayerMap[layerIndex][xNeu][yNeu] == 1) {
                  counter = 0;
                  //Markiere Zellen als: Objektstelle (0x02) und Verbotene Zone (0x04)
                  detailLayerMap[layerIndex][xNeu][yNeu] |= 2;
                  // The zone reaches sizeX/sizeY cells in each direction, so an object blocks a
                  // (2*sizeX+1) by (2*sizeY+1) block. Cells outside minX..maxX and minY..maxY are
                  // skipped, which keeps the indices inside the region.
                  for(xZelle=xNeu-sizeX; xZelle<=xNeu+sizeX; xZelle++) {
                     for(yZelle=yNeu-sizeY; yZelle<=yNeu+sizeY; yZelle++) {
                        //Nur Im Grenzen vornehmen
                        if (((minX<=xZelle) && (xZelle<=maxX)) && ((minY<=yZelle) && (yZelle<=maxY))) {
                           detailLayerMap[layerIndex][xZelle][yZelle] |= 4;
                        }
                     }
                  }
            	}
            }
            mainApplet.log(2,"...erfolgreich");

            
            // Schließe verbleibende Lücken zwischen den markierten Stellen
            mainApplet.log(2,"Schließe nun eventuelle Lücken...");
            // This sweep visits every cell of the region in order, so each allowed cell still
            // outside a forbidden zone receives an object. Only the random phase makes the layout
            // vary from run to run.
            for(xNeu=minX; xNeu<=maxX; xNeu++) {
               for(yNeu=minY; yNeu<=maxY; yNeu++) {
                  if (detailLayerMap[layerIndex][xNeu][yNeu] == 1) {
                     //Markiere Zellen als: Objektstelle (0x02) und Verbotene Zone (0x04)
                     detailLayerMap[layerIndex][xNeu][yNeu] |= 2;
                     for(xZelle=xNeu-sizeX; xZelle<=xNeu+sizeX; xZelle++) {
                        for(yZelle=yNeu-sizeY; yZelle<=yNeu+sizeY; yZelle++) {
                           //Nur innerhalb der Grenzen vornehmen
                           if (((minX<=xZelle) && (xZelle<=maxX)) && ((minY<=yZelle) && (yZelle<=maxY))) {
                              detailLayerMap[layerIndex][xZelle][yZelle] |= 4;
                          }
                        }
                     }
                  }
               }
            }
            mainApplet.log(2,"...erfolgreich");

            
            // Stelle nun die Objekte an geeigneten Stellen ein
            mainApplet.log(2,"Setze nun Objekte an markierte Positionen...");
            ortsVektor = new Vector3f();
            MPOName = detailDes.getLayers()[layerIndex].mpoFileName;
            skalierung = detailDes.getLayers()[layerIndex].scale;
            mainApplet.log(2,"MpoFilename: "+MPOName);

            objektCount=0;
            for(xNeu=minX; xNeu<=maxX; xNeu++) {
               for(yNeu=minY; yNeu<=maxY; yNeu++) {
                  // Only flag 2 is tested, so cells that are also inside another object's zone
                  // still count as objects.
                  if ((detailLayerMap[layerIndex][xNeu][yNeu]&2) == 2) {
                     objektCount++;
                     // This maps a cell onto the terrain, centred on the origin. xNeu=minX gives
                     // -geoSizeX/2 and xNeu=maxX gives +geoSizeX/2. With minX=0, maxX=10,
                     // geoSizeX=100 and xNeu=5 the result is 50-50=0. Z is derived the same way
                     // from the y index, and every object sits at height 0.
                     ortsVektor.x = ((xNeu-minX)*geometryDes.geoSizeX/(maxX-minX))-geometryDes.geoSizeX/2.0f;
                     ortsVektor.y = 0.0f;
                     ortsVektor.z = ((yNeu-minY)*geometryDes.geoSizeY/(maxY-minY))-geometryDes.geoSizeY/2.0f;

                     layerBG.addChild(MpoControl.getNewMpoTransformGroup(MPOName,ortsVektor,skalierung));
                  }
               }
            }

            mainApplet.log(2,"...erfolgreich. Es wurden "+objektCount+" Objekte eingefügt");
            return;
        }else{
            throw new Exception("Ausgeschnittener Bereich zu klein");
        }
    } //end of generateDetailLayerBG




    //Erzeugt die Detailstruktur (Branches) für das Interplations-Umgebungs-Gelände
    private void generateDetailStructure ()
    throws Exception {
        //Inits
        URL url=null;
        int zaehler=0;
        int pixelNr=0;
        int[] pixelData=null;
        int breite=0;
        int hoehe=0;
        int wiederholungen=0;
        int berechtigt=0;
        int spalte=0;

        mainApplet.log(1,"Generate DetailStructure aufgerufen.");
        mainApplet.log(2,"Lade Layer Maps...");
        //Für die geladenen Bilder der Details-Layer werden noch Holder erzeugt und mit
        //alten Bildern entweder gleichgesetzt oder auf null gesetzt.
        byte[][][] newLayerMap = new byte[detailDes.getLayers().length][][];
        for (int i=0; i < newLayerMap.length; i++) newLayerMap[i]=null;

        //Sind alte LayerMaps vorhanden, so übernimm die Referenzen auf gleiche Dateien
        //entsprechend der Layer-Position
        if (oldDetailDes != null) {
            for (int countNeu=0; countNeu < detailDes.getLayers().length; countNeu++) {
                for (int countAlt=0; countAlt < oldDetailDes.getLayers().length; countAlt++) {
                    //Vergleiche die Dateinamen ohne Beachtung der Groß-/Kleinschreibung
                    if ((detailDes.getLayers()[countNeu].structureFileName).toLowerCase().equals
                            ((oldDetailDes.getLayers()[countAlt].structureFileName).toLowerCase())) {
                        //LayerMap bereits vorhanden. Referenz kopieren und Abbruch
                        mainApplet.log(2,detailDes.getLayers()[countNeu].structureFileName+" schon geladen");

                        // A layer whose structure file name matches an old one, ignoring case,
                        // takes over the very same map array instead of reloading it. This is why
                        // the map is normalized again before each placement.
                        newLayerMap[countNeu]=detailLayerMap[countAlt];

                        break;
                    }
                }
            }
        }

        //Laden der Bilder, aber nur der, die nicht in Altbildern enthalten waren
        for (int count=0; count < newLayerMap.length; count++) {
            if (newLayerMap[count] == null) {
                mainApplet.log(2,"Lade nun: "+detailDes.getLayers()[count].structureFileName);

                url = mainApplet.getResourceURL(detailDes.getLayers()[count].structureFileName);
                TextureLoader texLoader = new TextureLoader(url, mainApplet);
                ImageComponent2D img=texLoader.getImage();
                Raster rd=img.getImage().getRaster();

                breite=rd.getWidth();
                hoehe=rd.getHeight();
                // getPixels returns all band samples of each pixel, one pixel after another in row
                // order. The run-length loop relies on this layout.
                pixelData=rd.getPixels(0,0, breite, hoehe, pixelData);
                mainApplet.log(2,"Gelesen: ==> Breite: "+breite+" Hoehe: "+hoehe);
                mainApplet.log(2,"Gelesene Pixel: "+pixelData.length);

                //Trage in LayerMap-Bytes in der Reihenfolge Breite, Höhe 0=weiß, 1=sonst
                if ((breite*hoehe) <= 0) {
                    throw new Exception("Keine Daten gelesen aus GIF-Datei");
                }
                
                //Layermaps anlegen mit korrekten Dimensionen
                mainApplet.log(2, "Initialisiere temporäre LayerMaps...");
                newLayerMap[count]= new byte[breite][];
                for (spalte=0; spalte < newLayerMap[count].length; spalte++) {
                    newLayerMap[count][spalte]= new byte[hoehe];
                }
                mainApplet.log(2,"...erfolgreich");

                //Layermaps füllen, dabei gleichfarbige Pixelfolgen (4 Werte pro Pixel) zusammenfassen
                for (zaehler=0; zaehler < pixelData.length;) {
                    //Bestimmung der Wiederholungen des Zeichens
                    wiederholungen = 1;
                    // This counts how many following pixels repeat the current RGB value, so a run
                    // is written in one step. The stride of 4 assumes four samples per pixel. The
                    // bound check keeps the whole compared pixel inside pixelData, which means the
                    // last pixel never extends a run.
                    while((zaehler+wiederholungen*4+3 < pixelData.length) && (pixelData[zaehler+wiederholungen*4] == pixelData[zaehler]) &&
                            (pixelData[zaehler+wiederholungen*4+1] == pixelData[zaehler+1]) &&
                            (pixelData[zaehler+wiederholungen*4+2] == pixelData[zaehler+2])) wiederholungen++;
                    
                    //Farbspeicherung erfolgt hier positiv (0=nicht gesetzt, 1=gesetzt für Oberflächenberechtigung)
                    //Da nur die nicht-weißen Flächen für Objekte besetzt werden dürfen, folgt Interpretation und zwei mögliche ZUstände
                    if ((15 < Math.abs(pixelData[zaehler]-250)+ 
                        Math.abs(pixelData[zaehler+1]-250) + 
                        Math.abs(pixelData[zaehler+2]-250)))
                        berechtigt=1;
                    else
                        berechtigt=0;
    
                    //Speicherung der Farbe in den nächsten x-Speichersegmenten der LayerMap
                    for(pixelNr=zaehler/4; pixelNr < (zaehler/4)+wiederholungen; pixelNr++) {
                        // The pixel number p=zaehler/4 is stored at [p%width][p/width], so the
                        // first index is the column and the second is the row. With width 4, pixel
                        // 6 goes to [2][1].
                        if (berechtigt==1)
                        newLayerMap[count][pixelNr%breite][pixelNr/breite]=1;
                        else
                        newLayerMap[count][pixelNr%breite][pixelNr/breite]=0;
                    }
                    //Erhöhung des Zählers um den vorhin abgespeicherten Datenblock
                    zaehler=zaehler+(wiederholungen*4);
                }
            }
        }
        byte[][][] oldLayerMap=detailLayerMap;
        detailLayerMap=newLayerMap;
        mainApplet.log(2,"Laden der LayerMaps erfolgreich.");
        // This blocks the caller for five seconds on every rebuild of the detail structure.
        Thread.sleep(5000);

        //Die Layer-Branches einrichten (oder Alte von detailLayerBG benutzen)
        mainApplet.log(2,"Generiere DetailBranches...");
        BranchGroup[] newLayerBG = new BranchGroup[detailDes.getLayers().length];
        for (int i=0; i < newLayerBG.length; i++) newLayerBG[i]=null;

        //BG's analog den dazugehörigen Maps dem Layer zuordnen
        if (oldDetailDes != null) {
            for (int countNeu=0; countNeu < detailDes.getLayers().length; countNeu++) {
                for (int countAlt=0; countAlt < oldDetailDes.getLayers().length; countAlt++) {
                    //Gleiches Layer in alter Beschreibung suchen
                    if (detailDes.getLayers()[countNeu].equals(oldDetailDes.getLayers()[countAlt])) {
                        //Layer-Branch bereits vorhanden. Referenz kopieren und Abbruch
                        mainApplet.log(2,detailDes.getLayers()[countNeu].toString()+" schon geladen");

                        // A layer branch is reused only when the whole layer description equals an
                        // old one, not just its file name. Other layers get a new branch and a new
                        // placement.
                        newLayerBG[countNeu]=detailLayerBG[countAlt];

            	    break;
        	}
    	    }
            }
        }

        //Erzeugung der BranchGroups; schlägt eine fehl, gelten wieder die alten LayerMaps,
        //da oldDetailDes unverändert bleibt
        try {
        for (int count=0; count < newLayerBG.length; count++) {
            if (newLayerBG[count] == null) {
                newLayerBG[count]=new BranchGroup();
                newLayerBG[count].setCapability(BranchGroup.ALLOW_DETACH);
                generateDetailLayerBG(count, newLayerBG[count]);
            }
        }
        } catch (Exception e) {
            detailLayerMap=oldLayerMap;
            throw e;
        }
        detailLayerBG=newLayerBG;
        mainApplet.log(2,"Generierung der LayerBranches abgeschlossen.");

        //Erzeugung der Branch, Append der einzelnen Layer-Branches zum Zwecke der
        //einfacherhen Verwaltung
	mainApplet.log(2,"Generiere DetailStructure BranchGroup...");
        detailStructureBG = new BranchGroup();
        detailStructureBG.setCapability(BranchGroup.ALLOW_DETACH);
        detailStructureBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        for (int count=0; count < detailLayerBG.length; count++) {
        //Ein übernommener Layer-Branch hängt noch in der alten DetailStructure
        detailLayerBG[count].detach();
        detailStructureBG.addChild(detailLayerBG[count]);
        }
        mainApplet.log(2,"...erfolgreich");
    } //end of generateDetailStructure()




    //Erzeugt die Geometrie des Interplations-Umgebungs-Geländes
    private void generateGeometry () throws Exception {
        mainApplet.log(1,"Generiere Geometry:");
        spGeometry = new SpatialGeometry
            (mainApplet,spatialData,interpolator,interpolDes,geometryDes);
        spGeometry.getGeometry();
    } //end of generateGeometry()
        
        

    //Znächst werden die Parameter aus der DetailStructure now/old gefüllt und
    //dann schrittweise je nach Unterschieden entsprechende neue Generierungsaufrufe.
    public void generateBranch (SpatialDataSource spatialData_, Interpolator interpolator_,
                                InterpolationDescription interpolDes_,
                                SurfaceAppearanceDescription surfaceDes_,
                                DetailStructureDescription detailDes_,
                                SpatialGeometryDescription geometryDes_) 
        throws Exception {
        //Nun wird entsprechend der ÄnderungsParameter nachgedacht
        spatialData=spatialData_;
        interpolator=interpolator_;
        interpolDes=interpolDes_;
        surfaceDes=surfaceDes_;
        detailDes=detailDes_;
        geometryDes=geometryDes_;
        mainApplet.log(2,"GenerateBranch aufgerufen mit:"+
                        " DataSource = "+spatialData.getFileName()+
                        " mit Interpolator = "+interpolator.getInterpolType()+
                        " mit Interpol-Vorschriften: "+interpolDes.toString()+
                        " mit SurfaceDes = "+surfaceDes.toString()+
                        " mit DetailDes = "+detailDes.toString());
//==========================================================================================
        //Es werden mehrere Parameter abgefragt, um entscheiden zu können,ob sich etwas in der Geometry geändert hat oder nicht
                if ((oldSpatialData != null) && (oldSpatialData.getDataID() == spatialData.getDataID()) && 
                        (oldInterpolator != null) && (oldInterpolator.getInterpolType().equals(interpolator.getInterpolType())) && 
                        (oldInterpolDes != null) && (oldInterpolDes.equals(interpolDes)) && (spGeometry != null) && 
                        (oldGeometryDes != null) && (oldGeometryDes.equals(geometryDes))) {
            
                        //Geometry unverändert, alte Geometrie weiterbenutzen

            //Wenn DetailStructureBG noch nicht vorhanden (Nachladen) oder geändert, neu generieren
            if ((oldDetailDes == null) ||
                (!oldDetailDes.equals(detailDes)) ||
                (detailStructureBG == null)) {

                mainApplet.log(2,"Erzeuge Detail-Struktur...");
                //Detailstruktur neu erzeugen
                //Branch wird dann neu erzeugt, auch wenn sich nur ein Layer geändert hat
                generateDetailStructure();
                //Speichern von altem DetailDes, um Änderungen zu erkennen
                oldDetailDes=detailDes;
                mainApplet.log(2,"...erfolgreich!");
            }
        }else {
            //Geometrie hat sich geändert: Gelände und Detailstruktur neu erzeugen
//==========================================================================================
//neues Gelände
                mainApplet.log(2,"Erzeuge Geometrie + Detail-Struktur...");
                //Generiere Geometrie
                generateGeometry();

                //Detailstruktur löschen und neu erzeugen
                //Branch wird dann neu erzeugt, auch wenn sich nur ein Layer geändert hat
                 //werden zuerst alle Layer demontiert

                    if (detailLayerBG != null) {

                        // Nulling the old branches means the reuse step in generateDetailStructure
                        // copies nulls, so every layer branch is rebuilt on the new geometry. The
                        // maps themselves can still be reused.
                        for (int count=0; count < detailLayerBG.length; count++) {
                                detailLayerBG[count]=null;
                        }
                }
	    //Layerstruktur erzeugen
            generateDetailStructure();

            //Speichern all dieser Werte, um Änderungen zu erkennen
            oldSpatialData=spatialData;
            oldInterpolator=interpolator;
            oldInterpolDes=interpolDes;
            oldDetailDes=detailDes;
            oldGeometryDes=geometryDes;
                mainApplet.log(2,"...erfolgreich!");

        }
//==========================================================================================


        //Wenn SurfaceAppearanceBG nicht vorhanden (Nachladen) oder Änderungen vorliegen,
        //neu generieren
        if ((oldSurfaceDes == null) ||
            (!oldSurfaceDes.equals(surfaceDes)) ||
            (spAppearance == null)) {

            mainApplet.log(2,"Erzeuge Surface-Appearance...");
            //Surface-Appearance neu erzeugen, auch wenn sich nur ein Layer geändert hat
            generateAppearance();
            //Speichern von altem SurfaceDes, um Änderungen zu erkennen
            oldSurfaceDes=surfaceDes;
            mainApplet.log(2,"...erfolgreich!");
        }

        //Nun liegen geänderte oder existierende BG's der Geometrie, Detailstruktur und des Appearance
        //im jeweiligen Members einsatzfertig zur Verfügung.

        mainApplet.log(2,"Erzeuge nun neues Shape-Objekt des Geländes:");
        // A new Shape3D and a new BranchGroup are created on every call, even when all parts were
        // reused. A reused detail structure is detached from the previously returned branch and
        // moves into the new one, since a node can have only one parent.
        spShape = new Shape3D(spGeometry.getGeometry(), spAppearance);
        mainApplet.log(2,"Erzeuge neue Branchgroup und hänge Shape sowie DetailStruktur-Branchgroup ein:");
        branchGroup = new BranchGroup();
        branchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        branchGroup.addChild(spShape);
        detailStructureBG.detach();
        branchGroup.addChild(detailStructureBG);
        mainApplet.log(2,"Kompiliere BranchGroup...");
        // Compiling lets Java 3D optimize the branch. It must happen after all children are added.
        branchGroup.compile();
        mainApplet.log(2,"...erfolgreich");

        return;
    } //end of generateBranch()



    //Liefert die zuletzt erzeugte Branch, sofern sie mit genau diesen Parametern erzeugt wurde.
    public BranchGroup getBranch (SpatialDataSource spatialData_, Interpolator interp_,
            InterpolationDescription interpolDescript_,SurfaceAppearanceDescription surface_,
            DetailStructureDescription detailStructure_,SpatialGeometryDescription geometry_)
    throws Exception {
        //Wenn alles mit den altdaten übereinsimmt, gebe branchgroup zurück
        if ((oldSpatialData.getDataID() == spatialData_.getDataID()) &&
            (oldInterpolator.getInterpolType().equals(interp_.getInterpolType())) &&
            (oldInterpolDes.equals(interpolDescript_)) &&
            (oldSurfaceDes.equals(surface_)) &&
            (oldDetailDes.equals(detailStructure_)) &&
            (oldGeometryDes.equals(geometry_))) {

            mainApplet.log(2,"SpatialBranchGenerator --> getBranch");
            return branchGroup;
        } else {
            //werfe Exception
            throw new Exception("BranchGroup zu diesen Parametern nicht erzeugt.");
        }
    } //end of getBranch()
} //end of class SpatialBranchGenerator
