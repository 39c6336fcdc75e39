package ani3d;

import com.sun.j3d.utils.image.TextureLoader;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class MpoLoader {

    // Instanzvariablen
    private MainApplet mainApplet = null; // Zeiger auf das Hauptprogramm
    private String fileName = null;       // speichert den Filenamen des geladenen MPO für spätere Abfrage
    private boolean mpoLoaded = false;  // Flag, das anzeigt, ob ein MPO erfolgreich geladen wurde
    private String MPOID = "Markup Programmable Object";  // Diese ID wird in MPO-Dateien gespeichert;
                                                         // anhand dieser wird überprüft, ob wirklich eine
                                                         // MPO-Datei vorliegt
    private TurnPoint mainTP = null;  // Dieser Turn Point dient als Ursprung für das gesamte Modell

    private NormalPoint[] points = null; // alle Punkte des Modells werden dort eingereiht werden

    private Bitmap[] bitmaps = null;  // dieses Array enthält die Informationen über die Bitmaps

    private Square[] squares = null;   // dieses Array enthaelt die Flaechen als Verweise auf Punkte und Bitmaps

    private byte[][] colorTable = null;  // Farbtabelle aus der MPO-Datei

    private QuadArray[] mpoGeometry = null;
    private Appearance[] mpoAppearance = null;
    private Shape3D[] mpoShape = null;

    // Anmerkungen:
    // mpoGeometry, mpoAppearance und mpoShape haben die Laenge "bitmaps.length"; Position 0 dieser Arrays
    // gehoert jeweils zur ersten Bitmap in der Liste der Bitmaps.

    // Konstanten
    private final Vector3f[] EINHEITSVECTORTRIO = {new Vector3f(1f,0f,0f), new Vector3f(0f,1f,0f), new Vector3f(0f,0f,1f)};
    private final Point3f NULLPUNKT = new Point3f(0f,0f,0f);


    // Interne Klassen

        // class TurnPoint  --> Turn-Point-Objekte
        class TurnPoint {
            int ID = 0;  // ID des Turnpoint
            Point3f koor = null;  // Koordinaten des Punktes
            Vector3f[] vectorTrio = null;  // enaehlt die 3 Koordinatensystemvektoren
            byte state = 0;  // enthaelt den State des Turn-Points
            NormalPoint[] points = null;  // enthaelt die Normalpunkte, die mit dem vectorTrio transformiert werden
            TurnPoint[] subTP = null;  // enthaelt die Turnpoint-Objekte, die mittransformiert werden sollen
        }

        // class NormalPoint    --> Normale Punkte-Objekte
        class NormalPoint {
            int ID = 0;  // ID des Punktes
            byte state = 0;  // enthaelt den state des Punktes
            Point3f koor = null;  // Koordinaten des Punktes
        }

        // class Bitmap --> Struktur für Bitmaps
        class Bitmap {
            int ID = 0;  // ID enthält das Bitmap ID
            String filename="";   // enthält den filename des Bitmaps
            ImageComponent2D image = null; // Image-Objekt, das die Bilddaten aufnehmen wird
            Texture2D texture = null;
        }


        // class Square --> Struktur für Squares
        class Square {
            int ID=0; // enthält ID der Flaeche
            NormalPoint[] edges = null;  // enthaelt die 4 Eckpunkte der Flaeche
            Bitmap bitmap=null;  // enthaelt die Referenz auf die Bitmap, die die Textur enthaelt
            int bitmapID=0;   // enthalt die ID des Bitmaps, das die Textur enthaelt
            byte detail = 0;  // Detailgrad der Flaeche
            byte colorAdd = 0; // ColorAdd-Wert der Flaeche
            byte state = 0; // Enthaelt den State
            byte rangeborder = 0; // Enthaelt den Rangeborder
            byte reverseDraw = 0; // Enthaelt das reverseDraw
        }




    // Konstruktor

        public MpoLoader(MainApplet MA, String fileName) {

            // Variablen zum Lesen der MPO-Datei
            short shortTemp=0; // fuer das Lesen der Anzahlen
            short infotextLaenge=0; // fuer das Lesen des Infotextes der MPO-Datei
            String infotext=""; // fuer das Lesen des Infotextes der MPO-Datei

            // interne Verweise setzen
            mainApplet = MA;

            // Erster Verbindungstest
            mainApplet.log(1, "MpoLoader-Konstruktor aufgerufen mit Filename = "+fileName);


            // Prinzip: Eine Bilddatei = ein Image = eine Textur (also Appearance) = ein Shape

            // URL auflösen
            URL fileURL = mainApplet.getResourceURL(fileName);

            // Aufgelöste URL ausgeben
            mainApplet.log(2, "URL aufgelöst: "+fileURL.toString());


            // URL-Verbindung aufbauen
            DataInputStream mpoFile = null;
            try {
                mainApplet.log(2, "Versuche URL zu öffnen...");
                InputStream mpoStream = fileURL.openStream();
                mpoFile = new DataInputStream(mpoStream);
                mainApplet.log(2, "...erfolgreich");
            }
            catch (Exception e) {
                mainApplet.setError("Fehler beim Öffnen der URL");
                return;
            }

            // Every early return and every exception leaves mpoLoaded false, so all public getters
            // throw afterwards. The stream is closed on every path.
            try {

                // MPOID überprüfen
                byte stringLaenge=mpoFile.readByte();
                // The length is a signed byte, so IDs of 128 or more characters would read as
                // negative. The expected ID is shorter than that.
                if (stringLaenge<=0) { // Fehler liegt vor
                    mainApplet.setError("Stringlaenge falsch");
                    return;
                }
                String testMPOID = "";
                for(int i=0; i<stringLaenge; i++) {
                    testMPOID = testMPOID + (char)mpoFile.readByte();
                }
                mainApplet.log(2, "Gelesene ID: "+testMPOID);
                // The comparison is exact and case-sensitive against MPOID; each byte is widened
                // to a char one to one.
                if (!MPOID.equals(testMPOID)) { // Fehler liegt vor
                    mainApplet.setError("Falsche MPOID");
                    return;
                }

                // Infotext der MPO-Datei lesen
                infotextLaenge=DataAccess.readShortInverted(mpoFile);
                if (infotextLaenge<0) { // Fehler liegt vor
                    mainApplet.setError("Infolaenge falsch");
                    return;
                }
                for(int i=0; i<infotextLaenge; i++) {
                    infotext = infotext + (char)mpoFile.readByte();
                }
                mainApplet.log(2, "Gelesener MPO-Info-Text: "+infotext);

                // alle Turningpoints lesen
                mainApplet.log(2, "Lese nun Turnpoints...");
                mainTP=loadTP(mpoFile);
                mainApplet.log(2, "...Turnpoints erfolgreich gelesen");

                // alle Punkte in eine Menge aller Normalpoints einreihen
                mainApplet.log(2, "Punkte werden eingereiht...");
                // Two passes over the same tree: the first (compute=false) only counts points to
                // size the array, the second fills it. Both walk the same depth-first order, so
                // slot indices match between passes.
                points = new NormalPoint[enquePoints(0, false, mainTP, NULLPUNKT, EINHEITSVECTORTRIO)];
                enquePoints(0, true, mainTP, NULLPUNKT, EINHEITSVECTORTRIO);
                mainApplet.log(2, "...Einreihung der Punkte angeschlossen:");
                for (int i=0; i<points.length; i++) {
                    mainApplet.log(2, "" + (i+1) + ":  ID:" + points[i].ID + "  STATE: " + points[i].state + "  Koor: " + points[i].koor.x + " / " + points[i].koor.y + " / " + points[i].koor.z);
                }


                // Anzahl der Flächen lesen
                shortTemp=DataAccess.readShortInverted(mpoFile);
                mainApplet.log(2, "Anzahl Flächen: "+shortTemp);
                // Flächen-Array anlegen
                squares = new Square[shortTemp];
                // Squares lesen
                loadSquares(mpoFile);
                mainApplet.log(2, "...Lesen der Squares erfolgreich");


                // Anzahl der Bitmaps lesen
                shortTemp = DataAccess.readShortInverted(mpoFile);
                mainApplet.log(2, "Anzahl Bitmaps: "+shortTemp);
                // Bitmaparray anlegen
                bitmaps = new Bitmap[shortTemp];
                // Lesen der Bitmaps starten
                loadBitmaps(mpoFile);
                mainApplet.log(2, "...Lesen der Bitmaps erfolgreich");

                // Bitmaps in die Flaechen verlinken
                mainApplet.log(2, "Zuweisen der Bitmaps zu den Flaechen");
                assignBitmaps();
                mainApplet.log(2, "...Zuweisung der Bitmaps erfolgreich");


                // Bilddaten aus den Bilddateien laden
                mainApplet.log(2, "Laden der Bitmap-Bilddaten aus den GIF-Files");
                // This loads an image for every bitmap entry, including entries that no square
                // uses. A missing image file aborts the whole load.
                loadBitmapImageData();
                mainApplet.log(2, "...Laden der Bitmap-Bilddaten erfolgreich");

                // ColorTable auslesen
                mainApplet.log(2, "Lese ColorTable");
                // The color table always holds exactly 256 RGB triples, read as signed bytes. It
                // comes after the bitmap list in the file, so the read order must not change.
                colorTable = new byte[256][];
                for(int i=0; i<256; i++) {
                    colorTable[i]=new byte[3];
                    colorTable[i][0]=mpoFile.readByte();
                    colorTable[i][1]=mpoFile.readByte();
                    colorTable[i][2]=mpoFile.readByte();
                    mainApplet.log(2, "ColorTable Eintrag Nr. "+i+" -->  "+colorTable[i][0]+" / "+colorTable[i][1]+" / "+colorTable[i][2]);
                }
                mainApplet.log(2, "...Lesen der ColorTable erfolgreich");

                // Generierung der Geometrien
                mainApplet.log(2, "Gittermodelle werden erzeugt");
                // Geometry needs world-space points and the square list; generateAppearance needs
                // the textures from loadBitmapImageData. Both arrays are indexed by bitmap
                // position, so index i in each belongs to bitmaps[i].
                calculateGeometry();
                mainApplet.log(2, "...Erstellen der Gittermodelle erfolgreich");

                // Generierung der Appearance
                mainApplet.log(2, "Appearance-Objekte werden erzeugt");
                generateAppearance();
                mainApplet.log(2, "...Erstellen der Appearance-Objekte erfolgreich");

                // Flags auf erfolgreiches Laden setzen
                mpoLoaded=true;
                this.fileName=fileName;
                mainApplet.log(2, "==>MPO erfolgreich geladen.");

            }
            catch (Exception e) {
                mainApplet.setError("Fehler beim Lesen aus der MPO-Resource:  "+e.getMessage());
                return;
            }
            finally {
                // Datei schliessen
                try { mpoFile.close(); } catch (Exception e) { }
            }

        }







    // Interne Methoden

        // wird nach dem Einlesen aller Bitmaps aufgerufen, um den Squares die jeweilige Bitmap zuzuweisen,
        // deren ID sie referenzieren
        private void assignBitmaps() throws Exception {

            // zur Lesezeitverkuerzung
            int i; // ist eine Zählvariable für die Bitmaps
            int j; // ist eine Zählvariable für die Squares
            int bID;

            // alle Squares durchsuchen
            for (j=0; j<squares.length; j++) {
                bID = squares[j].bitmapID;  // Zwischenspeicher fuer die Bitmap-ID
                // A bitmapID with no matching bitmap leaves the reference null. The method never
                // throws for a missing match, and the first bitmap with a duplicate ID wins.
                squares[j].bitmap = null;  // Bitmapzuweisung initialisieren

                // Bitmaps auf Übereinstimmung der ID checken
                for (i=0; i<bitmaps.length; i++) {

                    // Falls übereinstimmende ID, dann Bitmap-Zuweisung vornehmen und Schleife verlassen
                    if (bitmaps[i].ID==bID) {
                        squares[j].bitmap = bitmaps[i];
                        break;
                    }
                }
            }
        }

        // Diese Methode berechnet einen Normalvektor zu einem 4-Eck
        private Vector3f calcNormalFromQuadPoint(Point3f[] corners) throws Exception {

            // zur Lesezeitverkürzung
            Vector3f a = null;
            Vector3f b = null;
            Vector3f c = null;
            Vector3f r = null;

            // Three triangle normals are summed and then normalized. This averages out a slightly
            // non-planar quad. A degenerate quad sums to zero, and normalize then yields NaN
            // components.
            a=calcNormalFromTriPoint(corners[0], corners[1], corners[2]);
            b=calcNormalFromTriPoint(corners[0], corners[1], corners[3]);
            c=calcNormalFromTriPoint(corners[1], corners[2], corners[3]);

            r = new Vector3f();
            r.x = a.x+b.x+c.x;
            r.y = a.y+b.y+c.y;
            r.z = a.z+b.z+c.z;
            r.normalize();

            return r;
        }

        // Diese Methode berechnet einen Normalvektor zu einem 4-Eck
        private Vector3f calcNormalFromQuadPoint(Point3f p1, Point3f p2, Point3f p3, Point3f p4) throws Exception {

            // zur Lesezeitverkürzung
            Vector3f a = null;
            Vector3f b = null;
            Vector3f c = null;
            Vector3f r = null;

            a=calcNormalFromTriPoint(p1, p2, p3);
            b=calcNormalFromTriPoint(p1, p2, p4);
            c=calcNormalFromTriPoint(p2, p3, p4);

            r = new Vector3f();
            r.x = a.x+b.x+c.x;
            r.y = a.y+b.y+c.y;
            r.z = a.z+b.z+c.z;
            r.normalize();

            return r;
        }


        // Diese Methode berechnet einen Normalvektor aus drei Punkten
        private Vector3f calcNormalFromTriPoint(Point3f p1, Point3f p2, Point3f p3) throws Exception {

            // zur Lesezeitverkürzung
            Vector3f p1e = null;
            Vector3f p1d = null;
            Vector3f r = null;

            p1e = new Vector3f();
            p1e.x=p2.x-p1.x; p1e.y=p2.y-p1.y; p1e.z=p2.z-p1.z;

            p1d = new Vector3f();
            p1d.x=p3.x-p1.x; p1d.y=p3.y-p1.y; p1d.z=p3.z-p1.z;

            r = new Vector3f();
            // The result is unnormalized: its length is twice the triangle area, so larger
            // triangles weigh more in the quad average.
            r.cross(p1e, p1d);

            return r;
        }


        // Erzeugt für jede Bitmap ein QuadArray mit allen Flächen, die diese Bitmap verwenden
        private void calculateGeometry() throws Exception {

            // interne Variablen zur Reduzierung der Lesezeit
            int i,j,k;
            TexCoord2f t2fTemp = null;
            int reverse = 0;
            Vector3f normalTemp = null;

            // Detaillierte Ausgabe
            mainApplet.log(2, "Erstelle Geometry-Array mit "+bitmaps.length+" Einträgen");
            // Geometry anlegen
            mpoGeometry = new QuadArray[bitmaps.length];

            // für jedes Bitmap eine eigene Geometrie erstellen
            for(i=0; i<bitmaps.length; i++) {
                mainApplet.log(2, "Erstelle Geometry für "+i+"-tes Bitmap mit ID= "+bitmaps[i].ID);

                // Anzahl der zu erstellenden Flächen im Vorfelde abfragen
                mainApplet.log(2, "Scanne Anzahl betroffener Squares...");
                j=0;  // Zwischenspeicher für Anzahl der Squares
                for(k=0; k<squares.length; k++) {
                    // Geometry groups squares by the raw bitmapID, not by the Square.bitmap
                    // reference set in assignBitmaps. Squares with an ID that matches no bitmap
                    // end up in no geometry.
                    if (squares[k].bitmapID==bitmaps[i].ID) {
                        j++;
                    }
                }
                mainApplet.log(2, "Es sind "+j+" Squares, die dieses Bitmap referenzieren.");


                // Vertex count is 4 times the number of squares counted just above. The fill loop
                // below must select exactly the same squares, otherwise setCoordinate runs past
                // the array. Zero matching squares give no geometry, so that shape stays empty.
                if (j>0) mpoGeometry[i] = new QuadArray(4*j, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2 | QuadArray.NORMALS); // j ist die Anzahl der Polygone des Bitmaps
                mainApplet.log(2, "Geometry-Objekt erstellt. Objekt wird mit Daten gefüllt...");

                // Gefundene Flächen in Geometry-Objekt packen
                k=0;
                t2fTemp = new TexCoord2f();
                for(j=0; j<squares.length; j++) {
                    if (squares[j].bitmapID==bitmaps[i].ID) {

                        // A reverseDraw of -1 swaps corners 1 and 3. This reverses the winding, so
                        // the face turns toward the other side under back-face culling. Texture
                        // coordinates are swapped along with the corners, so the image still sits
                        // on the same corners.
                        if (squares[j].reverseDraw==-1) {
                            reverse=1;
                        }
                        else {
                            reverse=0;
                        }

                        // Each square takes four consecutive vertices starting at k*4. Corners 0
                        // and 2 are the diagonal and never move; only 1 and 3 depend on
                        // reverseDraw.
                        mpoGeometry[i].setCoordinate((k*4)+0,squares[j].edges[0].koor);
                        mpoGeometry[i].setCoordinate((k*4)+2,squares[j].edges[2].koor);
                        if (reverse==1) {
                            mpoGeometry[i].setCoordinate((k*4)+3,squares[j].edges[1].koor);
                            mpoGeometry[i].setCoordinate((k*4)+1,squares[j].edges[3].koor);
                        }
                        else {
                            mpoGeometry[i].setCoordinate((k*4)+1,squares[j].edges[1].koor);
                            mpoGeometry[i].setCoordinate((k*4)+3,squares[j].edges[3].koor);
                        }


                        t2fTemp.x=0f;
                        t2fTemp.y=1f;
                        mpoGeometry[i].setTextureCoordinate(0, (k*4)+0, t2fTemp);
                        t2fTemp.x=1f;
                        t2fTemp.y=0f;
                        mpoGeometry[i].setTextureCoordinate(0, (k*4)+2, t2fTemp);
                        if  (reverse==1) {
                            t2fTemp.x=1f;
                            t2fTemp.y=1f;
                            mpoGeometry[i].setTextureCoordinate(0, (k*4)+3, t2fTemp);
                            t2fTemp.x=0f;
                            t2fTemp.y=0f;
                            mpoGeometry[i].setTextureCoordinate(0, (k*4)+1, t2fTemp);
                        }
                        else {
                            t2fTemp.x=1f;
                            t2fTemp.y=1f;
                            mpoGeometry[i].setTextureCoordinate(0, (k*4)+1, t2fTemp);
                            t2fTemp.x=0f;
                            t2fTemp.y=0f;
                            mpoGeometry[i].setTextureCoordinate(0, (k*4)+3, t2fTemp);
                        }

                        // The normal is always computed from the unswapped corner order 0,1,2,3,
                        // so for reversed squares it does not follow the reversed winding.
                        normalTemp = calcNormalFromQuadPoint(squares[j].edges[0].koor, squares[j].edges[1].koor, squares[j].edges[2].koor, squares[j].edges[3].koor);

                        mpoGeometry[i].setNormal((k*4)+0, normalTemp);
                        mpoGeometry[i].setNormal((k*4)+1, normalTemp);
                        mpoGeometry[i].setNormal((k*4)+2, normalTemp);
                        mpoGeometry[i].setNormal((k*4)+3, normalTemp);

                        k++; // Arraypositionszaehlvariable um 1 erhoehen fuer kommenden Schleifendurchlauf
                             // bzw. fuer Schleifenende
                    }
                }
                mainApplet.log(2, "Geometry-Objekt ist mit Daten gefüllt.");
            }
            mainApplet.log(2, "Geometrien sind erstellt.");
        }


        // Rekursiv-Methode für alle TurnPoints
        // bekommt den Start-Positionszeiger auf das NormalPoint-Array, die Position und die Aufstellungsmatrix
        // des übergeordneten TurnPoints sowie einen Booleanwert, der anzeigt, ob nur gezaehlt oder auch die Punkte
        // in das NormalPoint-Array eingetragen werden sollen;
        // gibt den Positionszeiger für das nächste Turnpoint-Objekt zurück

        // boolean compute wird auf true gesetzt, wenn die Veraenderung des [NormalPoint] Arrays erwuenscht ist
        private int enquePoints(int currPos, boolean compute, TurnPoint currTP, Point3f pos, Vector3f[] aufstellungsMatrix) throws Exception {

            // zur Lesezeitverkürzung
            int nextPos=0; // hierin wird der nächste Positionszeiger gespeichert
            Point3f weltPos=null; // dieser Punkt, der in Weltkoordinaten liegt, nimmt immer den Teil-Translationswert auf
            Vector3f[] weltVectorTrio=null; // dieses Vectortrio wird die transformierten Einheitsvektoren aufnehmen

            // gibt bei einem nicht vorhandenen TurnPoint direkt 0 zurück
            if (currTP==null) {
                // A null turnpoint returns 0 rather than currPos. That would reset the running
                // position, but loadTP never stores null children, so this path only protects the
                // top-level call.
                return nextPos;  // gesamte Methode wird mit 0 verlassen
            }


            // Setze Zeiger auf Zukunftsstart auf gegenwärtigen Aktuellwert
            nextPos=currPos;

            // Falls vorhanden alle Punkte des Objektes positionstreu hinzusetzen
            if (currTP.points != null) {

                // nur ausfuehren, wenn keine pure Summenbildung erwuenscht
                if (compute==true) {

                    // Translationskoordinaten in Weltkoord berechnen
                    weltPos = new Point3f();
                    // The turnpoint offset is rotated by the parent frame and added to the parent
                    // origin. Example: parent pos (1,0,0), parent matrix rows
                    // (0,1,0),(-1,0,0),(0,0,1), koor (2,0,0) gives a turn of (0,2,0), so the world
                    // position is (1,2,0).
                    weltPos.x = pos.x + turnVector(new Vector3f(currTP.koor),aufstellungsMatrix).x;
                    weltPos.y = pos.y + turnVector(new Vector3f(currTP.koor),aufstellungsMatrix).y;
                    weltPos.z = pos.z + turnVector(new Vector3f(currTP.koor),aufstellungsMatrix).z;

                    // Einheitsvectoren berechnen
                    weltVectorTrio = turnVectorTrio(currTP.vectorTrio,aufstellungsMatrix);

                    // NormalPoint's setzen
                    for(int i=0; i<currTP.points.length; i++) {
                        // The entries are fresh NormalPoint objects in world coordinates. The
                        // local points stay unchanged inside the TurnPoint tree.
                        points[i+nextPos] = new NormalPoint();
                        points[i+nextPos].ID=currTP.points[i].ID;
                        points[i+nextPos].state=currTP.points[i].state;
                        points[i+nextPos].koor = new Point3f();
                        // Each local point is the sum x*axis0 + y*axis1 + z*axis2 + origin, using
                        // axes already rotated into world space. Nested turnpoints therefore
                        // compose their frames from the root downward.
                        points[i+nextPos].koor.x = currTP.points[i].koor.x*weltVectorTrio[0].x + currTP.points[i].koor.y*weltVectorTrio[1].x + currTP.points[i].koor.z*weltVectorTrio[2].x + weltPos.x;
                        points[i+nextPos].koor.y = currTP.points[i].koor.x*weltVectorTrio[0].y + currTP.points[i].koor.y*weltVectorTrio[1].y + currTP.points[i].koor.z*weltVectorTrio[2].y + weltPos.y;
                        points[i+nextPos].koor.z = currTP.points[i].koor.x*weltVectorTrio[0].z + currTP.points[i].koor.y*weltVectorTrio[1].z + currTP.points[i].koor.z*weltVectorTrio[2].z + weltPos.z;
                    }
                }
                // Offset des Zeigers um die Anzahl der vorhandenen NormalPoints in dem gegenwärtigen Objekt erhöhen
                nextPos=nextPos+currTP.points.length;
            }

            // Falls vorhanden, alle Unter-TurnPoints rekursiv bearbeiten
            if (currTP.subTP != null) {

                // Alle Unterobjekte als neuen Rekursionsschritt angewandt, so dass dann automatisch einen Tiefe-Erst-Suche durchgeführt wird
                for(int i=0; i<currTP.subTP.length; i++) {
                    // With compute=false, weltPos and weltVectorTrio stay null and are passed down
                    // as null; that is harmless only because the counting pass never reads pos or
                    // aufstellungsMatrix.
                    nextPos=enquePoints(nextPos, compute, currTP.subTP[i], weltPos, weltVectorTrio);
                }

                // Rückgabe des erhaltenen, und natürlich inzwischen erhöhten Positionszeigers
                return nextPos;
            }

            // Falls keine Unterobjekte vorhanden, einfach den gespeicherten Positionswert zurückgeben
            else {
                return nextPos;
            }

        }

        // erzeugt die Appearance-Objekte des MPO - Models
        private void generateAppearance() throws Exception {

            // zur Lesezeitverkürzung
            int i;

            mainApplet.log(2, "Generiere "+bitmaps.length+" Appearance - Objekte mit ");

            mpoAppearance = new Appearance[bitmaps.length];

            // generiere ein Appearance-Objekt für jede Textur
            for(i=0; i<bitmaps.length; i++) {
                mainApplet.log(2, "Erstelle Appearance für "+i+"-tes Bitmap mit ID= "+bitmaps[i].ID);
                mpoAppearance[i] = new Appearance();
                mpoAppearance[i].setTexture(bitmaps[i].texture);
            }
            mainApplet.log(2, "Erzeugung der Appearance-Objekte abgeschlossen.");
        }

        // Erzeugt die Shape3D-Objekte des MPO - Models
        private void generateShape() throws Exception {

            // zur Lesezeitverkürzung
            int i;

            mainApplet.log(2, "Generiere "+mpoGeometry.length+" Shape-Objekte");

            // The shapes are rebuilt on each call, but they reuse the same geometry and appearance
            // objects. Every branch or group returned therefore shares those components.
            mpoShape = new Shape3D[mpoGeometry.length];

            for(i=0; i<mpoShape.length; i++) {
                mainApplet.log(2, "Erzeuge "+i+"-tes Shape-Objekt");
                mpoShape[i] = new Shape3D();
                mainApplet.log(2, "Set Geometry");
                mpoShape[i].setGeometry(mpoGeometry[i]);
                mainApplet.log(2, "Set Appearance");
                mpoShape[i].setAppearance(mpoAppearance[i]);
            }

            mainApplet.log(2, "Shape-Objekte erzeugt.");

        }










    // öffentliche Methoden


        // zum Abfragen des Filenamens des geladenen MPO

        public String getFileName() throws Exception { // wirft Exception, wenn MPO nicht geladen
            // Test, ob MPO geladen, wenn nicht, exception werfen
            if (!mpoLoaded) {
                throw new Exception("MPO nicht geladen");
            }

            // ansonsten fileName zurückgeben
            mainApplet.log(2, "Gebe FileName zurück: "+fileName);
            return fileName;
        }

        // erzeugt die Shape-Objekte und gibt sie in einer neuen BranchGroup zurück

        public BranchGroup getNewMPOBranch() throws Exception {

            // zur Lesezeitverkürzung
            BranchGroup retVal=null;

            // Test, ob MPO geladen, wenn nicht, exception werfen
            if (!mpoLoaded) {
                throw new Exception("MPO nicht geladen");
            }

            // bauen ein Shape für jede Textur / Geometry zusammen
            mainApplet.log(2, "Shape-Objekte werden erzeugt");
            generateShape();
            mainApplet.log(2, "...Erstellen der Shapeobjekte erfolgreich");


            // neue BranchGroup erzeugen
            mainApplet.log(2, "Erzeuge neue BranchGroup");
            retVal = new BranchGroup();

            // haenge alle erzeugten Shape-Objekte in die BranchGroup ein
            mainApplet.log(2, "Hänge Shape-Objekte in die BranchGroup");
            // Shape i pairs mpoGeometry[i] with mpoAppearance[i], so each shape carries exactly
            // one texture.
            for(int i=0; i<mpoShape.length; i++) {
                retVal.addChild(mpoShape[i]);
            }
            mainApplet.log(2, "Einhängen der Shape-Objekte abgeschlossen");


            // gebe zusammengebaute BranchGroup zurück
            return retVal;
        }


        // erzeugt die Shape-Objekte und gibt sie in einer neuen, um transPos verschobenen TransformGroup zurück

        public TransformGroup getNewMPOTransformGroup(Vector3f transPos) throws Exception {

            // zur Lesezeitverkürzung
            TransformGroup retVal=null;
            Transform3D trans3D=null;

            // Test, ob MPO geladen, wenn nicht, exception werfen
            if (!mpoLoaded) {
                throw new Exception("MPO nicht geladen");
            }

            // bauen ein Shape für jede Textur / Geometry zusammen
            mainApplet.log(2, "Shape-Objekte werden erzeugt");
            generateShape();
            mainApplet.log(2, "...Erstellen der Shapeobjekte erfolgreich");

            // neue TransformGroup erzeugen
            mainApplet.log(2, "Erzeuge neue TransformGroup");

            // TransformGroup transformieren
            trans3D=new Transform3D();
            // Only a translation is set; the rest of the transform stays identity.
            trans3D.setTranslation(transPos);
            retVal=new TransformGroup(trans3D);

            // haenge alle erzeugten Shape-Objekte in die TransformGroup ein
            mainApplet.log(2, "Hänge Shape-Objekte in die TransformGroup");
            for(int i=0; i<mpoShape.length; i++) {
                retVal.addChild(mpoShape[i]);
            }
            mainApplet.log(2, "Einhängen der Shape-Objekte abgeschlossen");


            // gebe zusammengebaute TransformGroup zurück
            return retVal;
        }


        public TransformGroup getNewMPOTransformGroup(Vector3f transPos, Vector3d scalePos) throws Exception {

            // zur Lesezeitverkürzung
            TransformGroup retVal=null;
            Transform3D trans3D=null;

            // Test, ob MPO geladen, wenn nicht, exception werfen
            if (!mpoLoaded) {
                throw new Exception("MPO nicht geladen");
            }

            // bauen ein Shape für jede Textur / Geometry zusammen
            mainApplet.log(2, "Shape-Objekte werden erzeugt");
            generateShape();
            mainApplet.log(2, "...Erstellen der Shapeobjekte erfolgreich");

            // neue TransformGroup erzeugen
            mainApplet.log(2, "Erzeuge neue TransformGroup");

            // TransformGroup transformieren
            trans3D=new Transform3D();
            trans3D.setTranslation(transPos);
            // setScale is applied after setTranslation on the same Transform3D. In Java 3D this
            // sets the scale part while keeping the translation component.
            trans3D.setScale(scalePos);
            retVal=new TransformGroup(trans3D);

            // haenge alle erzeugten Shape-Objekte in die TransformGroup ein
            mainApplet.log(2, "Hänge Shape-Objekte in die TransformGroup");
            for(int i=0; i<mpoShape.length; i++) {
                retVal.addChild(mpoShape[i]);
            }
            mainApplet.log(2, "Einhängen der Shape-Objekte abgeschlossen");


            // gebe zusammengebaute TransformGroup zurück
            return retVal;
        }





    /* ---------------------------------------------------------------------------------------------------------------------------------- */



    // Ab hier kommen die Lade/Lese-Methoden

        // Diese Methode lädt für alle Bilder die korrekten ImageComponent-Objekte
        private void loadBitmapImageData() throws Exception {

            TextureLoader texLoader = null;
            int i;
            String pureFileName=null;  // Variable, um den reinen filename ohne diverse directory-Struktur Angaben zu beinhalten

            // Suche nach den Bildern
            for(i=0; i<bitmaps.length; i++) {
                // filename-Kopie erstellen und Pfadbezeichnung vom Filenamen gänzlich entfernen
                pureFileName = bitmaps[i].filename;
                int t=0;
                // Everything up to the last backslash is stripped, so only the bare name remains.
                // Forward slashes are not handled.
                while ((t = pureFileName.indexOf("\\"))>=0) {
                    pureFileName = pureFileName.substring(t+1, pureFileName.length());
                }


                // Anpassung des FileNamens so, dass alle FileNamen lower case sind und die Datei die Endung .gif tragen
                pureFileName = pureFileName.substring(0, pureFileName.length()-4); // die letzten vier Zeichen (Endung) abschneiden
                pureFileName = pureFileName.toLowerCase(); // lower case
                pureFileName = pureFileName + ".gif"; // neue Endung .gif anhaengen



                // detaillierte Ausgabe
                mainApplet.log(2, "Versuche Bitmap zu laden mit Filename = "+pureFileName);
                URL fileURL = mainApplet.getResourceURL(pureFileName);
                mainApplet.log(2, "URL aufgelöst: "+fileURL.toString());

                // Loader initialisieren
                texLoader = new TextureLoader(fileURL, mainApplet);

                // ImageComponent2D auslesen
                bitmaps[i].image=null;
                bitmaps[i].image = texLoader.getImage();

                // detaillierte Ausgabe
                mainApplet.log(2, "Gelesen: ==> Breite: "+bitmaps[i].image.getWidth()+" Höhe: "+bitmaps[i].image.getHeight());

                mainApplet.log(2, "Bitmap erfolgreich geladen");


                // Texture2D erzeugen
                mainApplet.log(2, "Erzeuge Texture...");
                // The texture size is taken from the loaded image. Java 3D may reject sizes that
                // are not powers of two, depending on the renderer.
                bitmaps[i].texture = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, bitmaps[i].image.getWidth(), bitmaps[i].image.getHeight());
                bitmaps[i].texture.setImage(0, bitmaps[i].image);
                mainApplet.log(2, "Texture erfolgreich erzeugt.");


            }
            mainApplet.log(2, "Laden der Bilddaten abgeschlossen.");
        }


        // liest die Liste der Bitmaps ein
        private void loadBitmaps(DataInputStream mpoFile) throws Exception {
            int i; // Zaehlvariable
            int j; // Zaehlvariable
            byte byteTemp; // Laenge des Filenamens
            byte charTemp; // gelesenes Zeichen des Filenamens
            mainApplet.log(2, "Lade Bitmapinformationen");
            for(i=0; i<bitmaps.length; i++) {

                // Objekt anlegen
                bitmaps[i] = new Bitmap();

                // ID auslesen
                bitmaps[i].ID = DataAccess.readIntInverted(mpoFile);

                // Filename auslesen
                bitmaps[i].filename="";
                byteTemp=mpoFile.readByte();
                for(j=0; j<byteTemp; j++) {
                    charTemp=mpoFile.readByte();
                    bitmaps[i].filename=bitmaps[i].filename.concat(""+(char)charTemp);
                }

                mainApplet.log(2, "Bitmap gelesen:  ID: " + bitmaps[i].ID + "  Filename: " + bitmaps[i].filename);
            }
        }


        // Diese Methode liest alle Squares aus der MPO-Datei und speichert sie in der Liste der Squares
        private void loadSquares(DataInputStream mpoFile) throws Exception {

            // interne Variablen zur Lesezeitverkürzung
            int i,j;

            mainApplet.log(2, "Lade Flächeninformationen");
            for (i=0; i<squares.length; i++) {
                // Normales Square Objekt anlegen
                squares[i] = new Square();

                // Ids lesen
                squares[i].ID=DataAccess.readIntInverted(mpoFile);

                // Kanten-Normalpunkte der Flächen dazugeben
                squares[i].edges = new NormalPoint[4];

                for(j=0; j<4; j++) {
                    int IDPruefung = DataAccess.readIntInverted(mpoFile);
                    // Point IDs are resolved against the flattened points array, so enquePoints
                    // must run before loadSquares. With duplicate IDs, the first match in
                    // depth-first order wins.
                    for(int k=0; k<points.length; k++) {
                        if (points[k].ID==IDPruefung) {
                            squares[i].edges[j] = points[k];
                            break;
                        }
                    }
                    // Any unknown corner ID aborts loading through the outer catch, and mpoLoaded
                    // stays false.
                    if (squares[i].edges[j]==null) {
                        throw new Exception("Konnte Punkt-ID nicht finden");
                    }
                }

                // BitmapID lesen
                squares[i].bitmapID=DataAccess.readIntInverted(mpoFile);

                // Squareinformationen lesen
                squares[i].detail=mpoFile.readByte();
                squares[i].colorAdd=mpoFile.readByte();
                squares[i].state=mpoFile.readByte();
                squares[i].rangeborder=mpoFile.readByte();
                squares[i].reverseDraw=mpoFile.readByte();
                // drei weitere Bytes werden ueberlesen
                mpoFile.readByte();
                mpoFile.readByte();
                mpoFile.readByte();

                // Informationen über das gespeicherte Squares ausgeben
                mainApplet.log(2, "Flaeche gelesen:  ID: " + squares[i].ID + "  Edges: " +
                                 squares[i].edges[0].ID + " , " + squares[i].edges[1].ID + " , " +
                                 squares[i].edges[2].ID + " , " + squares[i].edges[3].ID +
                                 "  BitmapID: "+  squares[i].bitmapID);

                 mainApplet.log(2, "  Detail: "+squares[i].detail+"  ColorAdd: "+squares[i].colorAdd+
                  "  State: "+squares[i].state+"  Rangeborder: "+squares[i].rangeborder+
                  "  ReverseDraw: "+squares[i].reverseDraw);
            }

        }



        // Liest MPO-TurnPoints aus der Datei aus, und baut den gesamten Baum der TurnPoints rekursiv auf
        private TurnPoint loadTP(DataInputStream mpoFile) throws Exception {

            // interne Variablen zur Lesezeitverkürzung
            TurnPoint retVal=null; // Referenz auf das zurückgegebene TurnPoint-Objekt
            int j,k;

            mainApplet.log(2, "Load Turnpoint aufgerufen...");

            // neuen Turnpoint erzeugen
            retVal = new TurnPoint();


            // ID lesen
            retVal.ID = DataAccess.readIntInverted(mpoFile);
            mainApplet.log(2, "ID gelesen: "+retVal.ID);

            // Koordinaten lesen
            retVal.koor = new Point3f();
            retVal.koor.x=DataAccess.readFloatInverted(mpoFile);
            retVal.koor.y=DataAccess.readFloatInverted(mpoFile);
            retVal.koor.z=DataAccess.readFloatInverted(mpoFile);
            mainApplet.log(2, "Koordinaten gelesen: "+retVal.koor.x+" / "+retVal.koor.y+" / "+retVal.koor.z);

            // Einheitsvektoren erzeugen
            retVal.vectorTrio = new Vector3f[3];


            // Vectoren lesen
            // In der MPO-Datei steht zuerst der zweite, dann der erste und dann der dritte Vektor des Vektortrios
            retVal.vectorTrio[1] = new Vector3f();
            retVal.vectorTrio[1].x=DataAccess.readFloatInverted(mpoFile);
            retVal.vectorTrio[1].y=DataAccess.readFloatInverted(mpoFile);
            retVal.vectorTrio[1].z=DataAccess.readFloatInverted(mpoFile);
            mainApplet.log(2, "Vector 2 vom VectorTrio gelesen: "+retVal.vectorTrio[1].x+" / "+retVal.vectorTrio[1].y+" / "+retVal.vectorTrio[1].z);
            retVal.vectorTrio[0] = new Vector3f();
            retVal.vectorTrio[0].x=DataAccess.readFloatInverted(mpoFile);
            retVal.vectorTrio[0].y=DataAccess.readFloatInverted(mpoFile);
            retVal.vectorTrio[0].z=DataAccess.readFloatInverted(mpoFile);
            mainApplet.log(2, "Vector 1 vom VectorTrio gelesen: "+retVal.vectorTrio[0].x+" / "+retVal.vectorTrio[0].y+" / "+retVal.vectorTrio[0].z);
            retVal.vectorTrio[2] = new Vector3f();
            retVal.vectorTrio[2].x=DataAccess.readFloatInverted(mpoFile);
            retVal.vectorTrio[2].y=DataAccess.readFloatInverted(mpoFile);
            retVal.vectorTrio[2].z=DataAccess.readFloatInverted(mpoFile);
            mainApplet.log(2, "Vector 3 vom VectorTrio gelesen: "+retVal.vectorTrio[2].x+" / "+retVal.vectorTrio[2].y+" / "+retVal.vectorTrio[2].z);

            // Status lesen (wird nur ausgegeben, nicht im TurnPoint gespeichert)
            byte tpState = mpoFile.readByte();
            mainApplet.log(2, "Status vom TurnPoint ist: "+tpState);

            // Anzahl der Punkte lesen
            short punkteAnzahl = DataAccess.readShortInverted(mpoFile);
            mainApplet.log(2, "Anzahl Punkte ist: "+punkteAnzahl);

            // Array der Normalpoints anlegen
            retVal.points = new NormalPoint[punkteAnzahl];

            // alle Punkte aus Datei lesen
            for(j=0; j<punkteAnzahl; j++) {
                retVal.points[j] = new NormalPoint();
                retVal.points[j].ID=DataAccess.readIntInverted(mpoFile);
                retVal.points[j].state=mpoFile.readByte();
                // Three padding bytes follow the state byte in each point record and must be
                // consumed to stay aligned.
                mpoFile.readByte();  // Unbenutzte Byte als Ballast behandeln
                mpoFile.readByte();  // Unbenutzte Byte als Ballast behandeln
                mpoFile.readByte();  // Unbenutzte Byte als Ballast behandeln
                retVal.points[j].koor = new Point3f();
                retVal.points[j].koor.x=DataAccess.readFloatInverted(mpoFile);
                retVal.points[j].koor.y=DataAccess.readFloatInverted(mpoFile);
                retVal.points[j].koor.z=DataAccess.readFloatInverted(mpoFile);
                mainApplet.log(2, "Gelesener Punkt: "+retVal.points[j].koor.x+" / "+retVal.points[j].koor.y+" / "+retVal.points[j].koor.z+
                                          "  STATE: "+retVal.points[j].state  +"  ID: "+ retVal.points[j].ID);
            }

            // Anzahl der Unter-Turnpoints lesen
            short turnptAnzahl = DataAccess.readShortInverted(mpoFile);
            mainApplet.log(2, "Anzahl der Unter-Turnpoints ist: "+turnptAnzahl);

            // Array der Unter-Turnpoints anlegen
            retVal.subTP = new TurnPoint[turnptAnzahl];

            // alle Unter-TurnPoints aus Datei lesen
            for(k=0; k<turnptAnzahl; k++) {
                // Recursion depth follows the nesting in the file, so very deep trees can overflow
                // the stack. A StackOverflowError is an Error, not an Exception, and is not caught
                // by the constructor.
                retVal.subTP[k] = loadTP(mpoFile);  // Rekursive Methode fuer die Unter-TurnPoints
            }

            mainApplet.log(2, "TP-Lese-Rekusrion beendet");
            return retVal;
        }





    // == Matrizenberechnungen =================================================================================================================


        // Berechnet den neuen Vektor beim Drehen eines gegebenen Vektors mit einer Übereinstimmenden Aufstellungsmatrix
        private Vector3f turnVector(Vector3f origVec, Vector3f[] aufstellungsMatrix) throws Exception {
            Vector3f r;
            r = new Vector3f();
            // The matrix is applied as columns: the result is x*m[0] + y*m[1] + z*m[2]. With
            // EINHEITSVECTORTRIO this returns origVec unchanged.
            r.x =   origVec.x * aufstellungsMatrix[0].x  +  origVec.y * aufstellungsMatrix[1].x  +  origVec.z * aufstellungsMatrix[2].x;
            r.y =   origVec.x * aufstellungsMatrix[0].y  +  origVec.y * aufstellungsMatrix[1].y  +  origVec.z * aufstellungsMatrix[2].y;
            r.z =   origVec.x * aufstellungsMatrix[0].z  +  origVec.y * aufstellungsMatrix[1].z  +  origVec.z * aufstellungsMatrix[2].z;

            return r;
        }


        // Berechnet neue Vektoren beim Drehen eines gegebenen Vektorentrios mit einer Übereinstimmenden Aufstellungsmatrix
        private Vector3f[] turnVectorTrio(Vector3f[] origVecTrio, Vector3f[] aufstellungsMatrix) throws Exception {
            Vector3f[] r = new Vector3f[3];
            r[0]=turnVector(origVecTrio[0], aufstellungsMatrix);
            r[1]=turnVector(origVecTrio[1], aufstellungsMatrix);
            r[2]=turnVector(origVecTrio[2], aufstellungsMatrix);

            return r;
        }



}
