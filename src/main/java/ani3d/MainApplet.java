package ani3d;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.net.URL;

import javax.media.j3d.BranchGroup;
import javax.vecmath.Vector3d;

/**
 * Applet that builds the terrain, detail layers, bus animation and 3D canvas in init, then starts
 * MainThread to move the buses. Uses absolute layout, so child bounds set in the getters decide
 * placement.
 */
public class MainApplet extends Applet {
    /**
     * Messages with a level at or below this value are printed; 0 is always printed, so 2 shows
     * everything logged here.
     */
    private int logLevel = 2;

    private AppletContext       appContext  = null;
    private URL                 codeBase    = null;

    public SpatialDataSource            spDataSource = null;
    public Interpolator                 interpolator = null;
    public InterpolationDescription     interpolDescription = null;
    public SpatialGeometryDescription   geoDes = null;
    private SurfaceAppearanceDescription surDes = null;
    private DetailStructureDescription  detDes = null;
    private SpatialBranchGenerator      spBGgen = null;
    public BranchGroup                  spBG = null;

    public AnimationBranchControl       animationBranchControl = null;

    private ScheduleDataSource          scheduleSource = null;
    private ScheduleControl             scheduleControl = null;

    private MainThread                  mainThread = null;

    private OutputCanvas3D outCan = null;
    private java.awt.Panel ivjcanvasPanel = null;

    private java.awt.List ivjlogList = null;
    private java.awt.Panel ivjlogPanel = null;

/**
 * MainApplet Konstruktor.
 */
public MainApplet() {
    super();
}
/**
 * Die Beschreibung eines bestimmten Applets zurückgeben.
 * 
 * @return Zeichenfolge
 */
public String getAppletInfo() {
    return "ani3d.MainApplet wurde mit VisualAge für Java erstellt.";
}
/**
 * Liefert den Wert der Eigenschaft canvasPanel.
 * 
 * @return java.awt.Panel
 */
private java.awt.Panel getcanvasPanel() {
    
	// Created once on first call; later calls return the same panel, so init can call this twice
	// without adding two panels.
	if (ivjcanvasPanel == null) {
		try {
			ivjcanvasPanel = new java.awt.Panel();
			ivjcanvasPanel.setName("canvasPanel");
			ivjcanvasPanel.setLayout(new java.awt.BorderLayout());
			ivjcanvasPanel.setBounds(10,10,700,650);
			ivjcanvasPanel.setEnabled(true);
		} 
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjcanvasPanel;
}
/**
 * Liefert den Wert der Eigenschaft logList.
 * 
 * @return java.awt.List
 */
private java.awt.List getlogList() {
    
	if (ivjlogList == null) {
		try {
			ivjlogList = new java.awt.List();
			ivjlogList.setName("logList");
		} 
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjlogList;
}
/**
 * Liefert den Wert der Eigenschaft logPanel.
 * 
 * @return java.awt.Panel
 */
private java.awt.Panel getlogPanel() {
    
	if (ivjlogPanel == null) {
		try {
			ivjlogPanel = new java.awt.Panel();
			ivjlogPanel.setName("logPanel");
			ivjlogPanel.setLayout(new java.awt.BorderLayout());
			ivjlogPanel.setBounds(82,700,400,100);
			// Calls the getter recursively, but the field is already assigned at this point, so it
			// returns the same panel instead of recursing again.
			getlogPanel().add(getlogList(), "Center");
		} 
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjlogPanel;
}
/**
	 * Gibt die URL eines beliebigen Files innerhalb der CodeBase des
	 * MainApplets zurück.
	 * @param fileName String - Relativer Pfad des Files bezogen auf die CodeBase
	 * @return URL = CodeBase bzgl. des Files
	 */
  public URL getResourceURL(String fileName){
  	URL retUrl = null;
	log(1,"GetResourceURL aufgerufen mit Filename = "+fileName);
  	try{
  		// Resolves fileName relative to codeBase. If codeBase is null, the result depends on
  		// fileName being absolute; on failure this returns null after logging, so callers must
  		// check.
  		retUrl = new URL(codeBase, fileName);
  	} catch (Exception er) {
		setError("Fehler beim Erstellen der ResourceURL");
  	}

    return retUrl;
  }
/**
 * Von dieser Methode wird die implizit abgefangene Ausnahme behandelt.
 * 
 * @param exception java.lang.Throwable
 */
private void handleException(java.lang.Throwable exception) {
}
/**
 * Der Applet-Initialisierer.
 * Erzeugt die GUI-Elemente und initialisiert danach die übrigen Komponenten.
 */
public void init() {
	try {
		super.init();
		setName("MainApplet");
		// Null layout makes the setBounds calls in getcanvasPanel and getlogPanel the only
		// placement.
		setLayout(null);
		setSize(800, 600);
		add(getcanvasPanel(), getcanvasPanel().getName());
		add(getlogPanel(), getlogPanel().getName());
		
		// Die übrigen nicht GUI-Elemente initialisieren
		initNonGraphicalFunctions();
	}
	catch (Throwable t) {
		handleException(t);
	}
}
	private void initNonGraphicalFunctions() throws Exception{
		// Alle nicht graphischen Komponenten initialisieren und
		// ->Ausschließlich<- die graphischen Elemente auf den Canvas hängen.
	
		try {
			// Versuchen, CodeBase auszulesen
			log(2,"Versuche CodeBase zu lesen...");
			appContext = getAppletContext();
			// When started through main there is no applet stub, so these calls throw and the
			// catch below takes the codebase from the setting ani3d.codebase.
			codeBase = getCodeBase();
			log(2,"...erfolgreich");
		} catch (Exception er){
			// Nichts gefunden. Wahrscheinlich wird die Applikation als Application gestartet.
			log(0,"Not running as Applet...");
			
			// Setze CodeBase manuell und ohne AppletContext
			codeBase = new URL(System.getProperty("ani3d.codebase", "file:/c:\\JAVA-projects\\Ani3D/"));
			appContext = null;
		
		
			log(0,"Setting Codebase to: " +codeBase.toString());
		}
	
		try {
			// 3D-Daten initialisieren
			log(0, "Starte Ani3D-Demo");
			log(2,"Codebase = " + codeBase);
			log(2,"Lade Daten...");
			// Order matters from here: the interpolator must run before branch generation, which
			// reads its grid, and MpoControl must be constructed before any MPO file is loaded,
			// since its static log target is set by the constructor.
			spDataSource = new SpatialDataSource(this, "HOEHEN_1250pix_50x50km.gif");
			interpolDescription = new InterpolationDescription();
		
			interpolator = new MinimumInterpolator(this);
			
			interpolator.interpol(spDataSource, interpolDescription);
			
			
			// Spatial-Branch-Generator
			geoDes = new SpatialGeometryDescription();
			surDes = new SurfaceAppearanceDescription();
			surDes.layerFileName = new String[1];
			surDes.layerBrightness = new float[1];
			surDes.layerFileName[0] = "Untergrund.gif";
			surDes.layerBrightness[0] = 1;
			detDes = new DetailStructureDescription();
			
			DetailLayerDescription dLayDes = new DetailLayerDescription();
			dLayDes.mpoFileName = "Baum.mpo.jar";
			dLayDes.structureFileName = "Wald.gif";
			dLayDes.scale = new Vector3d();
			dLayDes.scale.x = 0.02f;
			dLayDes.scale.y = 0.02f;
			dLayDes.scale.z = 0.02f;
			dLayDes.sizeXInRasterPoints = 100;
			dLayDes.sizeYInRasterPoints = 100;
			detDes.addLayer(dLayDes);
			
			spBGgen = new SpatialBranchGenerator(this);
			// Instance is discarded; construction only stores this applet in MpoControl's static
			// field.
			new MpoControl(this);		
			
			spBGgen.generateBranch(spDataSource, interpolator, interpolDescription, surDes, detDes, geoDes);
			// spBG and animationBranchControl must both exist before OutputCanvas3D is created,
			// because its constructor attaches them to the scene.
			spBG = spBGgen.getBranch(spDataSource, interpolator, interpolDescription, surDes, detDes, geoDes);
			
			
			// Fahrplan-Control initialisieren
			scheduleSource = new ScheduleDataSource(this, "Montag.dat.jar");
			scheduleControl = new ScheduleControl(this,scheduleSource, 10);
			
			animationBranchControl = new AnimationBranchControl(this, "Bus2.mpo.jar", new Vector3d(0.02, 0.02, 0.02));
			log(2,"...Daten erfolgreich geladen.");
		
			// outputcanvas initialisieren und in einbinden
			log(2,"Hänge nun OuputCanvas in das Applet ein");
			
			GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
			// Only logs; a null config is still passed to the canvas.
			if (config == null)
			setError("PrefferedGraphicConfiguration == NULL");

			

			outCan = new OutputCanvas3D(this, config,50,50,400,600);
			
			getcanvasPanel().add(outCan);
			
			
			log(2,"Starte nun MainThread...");
			// Started last so it never sees uninitialized interpolator or animation fields.
			mainThread = new MainThread(this, scheduleControl);
			mainThread.start();
			
			log(0,"Ani3D erfolgreich initialisiert!!!");
		} catch (Exception er) {
			setError("Fehler beim Initialisieren (" + "initNonGraphicalFunctions): " + er.getMessage());
			// Rethrown after logging; init swallows it, so a failed setup leaves a partly built
			// applet.
			throw er;
		}
	}
	
	/**
	 * Gibt eine Meldung aus, falls ihr Level den eingestellten Log-Level nicht übersteigt.
	 * @param level int
	 * @param meld String
	 */
	public void log(int level, String meld) {
		if (level <= logLevel)
		System.out.println(meld);
	}
	/**
		 * Eine Standard-Log-Meldung ausgeben. Dies ist das von außen sichtbare
		 * Log-Verhalten für Programmbenutzer
		 * @param meld String
		 */
	public void log(String meld){
		log(0, meld);
	}
	/**
		 * Erzeugt einen neuen Frame, in den das Applet eingebunden wird.
		 * Dient lediglich Debug-Zwecken
		 * @param args String
		 */
	public static void main(String args[]) {
		// Standalone entry point: init runs without an applet context, triggering the fallback
		// codebase.
		MainApplet applet = new MainApplet();
		applet.init();
		Frame f = new Frame();
		f.setBounds(0,0, 730, 700);
		f.show();
		f.add(applet);
		f.repaint();
  }
	/**
	 * Gibt eine Fehlermeldung als Log-Meldung aus.
	 * @param err String
	 */
	public void setError(String err) {
		log(0, "Fehler: " + err);
	}
}
