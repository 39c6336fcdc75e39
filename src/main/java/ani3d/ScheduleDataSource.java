/*
 * Loads a binary schedule file once, at construction, into an array of TourPartData records and
 * hands that array out. The applet resolves the file name to a URL, and the stream is read record
 * by record until it ends, keeping the records in file order. A failed load is reported through
 * the applet's setError and leaves dataLoaded false, so both getters throw afterwards.
 */
package ani3d;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;


public class ScheduleDataSource {

	private String fileName = null;

	private MainApplet mainApplet = null;

	/**
	 * Set only after loadScheduleData returns without error.
	 */
	private boolean dataLoaded = false;

	private TourPartData [] tourData = null;





	public ScheduleDataSource(MainApplet mainApplet, String fileName) {

		java.net.URL url = null;

		this.fileName = fileName;
		this.mainApplet = mainApplet;

		mainApplet.log(1,"ScheduleDataSource-Konstruktor aufgerufen mit Filename= "+
			fileName);

		url = this.mainApplet.getResourceURL(this.fileName);

		mainApplet.log(2, "URL aufgelöst: "+url.toString());

		try{
			loadScheduleData(url);
		} catch(Exception e) {

			mainApplet.setError("Fehler beim Lesen der Fahrplandaten: "+
				e.getMessage());
			return;
		}

		dataLoaded = true;

		mainApplet.log(2, "Fahrplandaten erfolgreich geladen.");
	}






	public String getFileName() throws Exception {

    if(dataLoaded) {

    	return fileName;

    } else {

    	throw new Exception("Keine TourDaten geladen");
    }
  }







  /**
   * Returns the stored array itself, so changes made by one caller are seen by every later caller.
   */
  public TourPartData[] getTourData() throws Exception {

  	if(dataLoaded) {

  		return tourData;

  	} else {

  		throw new Exception("Keine Tourdaten geladen");
  	}
  }




	private void loadScheduleData(URL url) throws Exception{

    InputStream input = null;
  	DataInputStream data = null;

    TourPartData neuTourPartData = null;

    int tourPartCounter = 0;

    boolean satzBegonnen = false;

    LinkedList tourPartVector = null;

    mainApplet.log(1,"LoadScheduleData aufgerufen mit URL: "+url.toString());

    mainApplet.log(2, "Versuche URL zu öffnen...");

    input = url.openStream();
    data = new DataInputStream(input);

    mainApplet.log(2, "...erfolgreich");

    mainApplet.log(2, "Lese nun Daten aus Fahrplan-Datei aus...");



  	tourPartVector = new LinkedList();

		try {
			// Each record is five shorts, two flag bytes (any nonzero byte is true) and the line
			// string; the loop ends only through an exception.
			while(true){

    		neuTourPartData = new TourPartData();
    		// Cleared before the first value is read, so running out of data at that point counts
    		// as the end of the file rather than a cut-off record.
    		satzBegonnen = false;
    		neuTourPartData.day = DataAccess.readShortInverted(data);
    		satzBegonnen = true;
   			neuTourPartData.arrivalTime = DataAccess.readShortInverted(data);
    		neuTourPartData.waitTime = DataAccess.readShortInverted(data);
    		neuTourPartData.knotX = DataAccess.readShortInverted(data);
    		neuTourPartData.knotY = DataAccess.readShortInverted(data);
    		neuTourPartData.bus = data.readByte()!=0;
				neuTourPartData.arrive = data.readByte()!=0;
   	 		neuTourPartData.lineNr = DataAccess.readString(data);

    		tourPartVector.add(neuTourPartData);

    		tourPartCounter++;
  		}

		} catch(Exception e) {
			// reading stops at the end of the stream; a read error or a record cut off after its
			// first value is an error
			if(satzBegonnen||(e instanceof IOException)) throw e;
		} finally {
			// The stream is closed both at the normal end and on an error.
			data.close();
		}

  	// An empty file is an error.
  	if(tourPartCounter>0){

  		// Copies the list into an array in reading order.
  		tourData = new TourPartData[tourPartCounter];

  		for(int j=0; j<tourPartCounter;++j){

    		tourData [j] = (TourPartData) tourPartVector.get(j);
  		}

    mainApplet.log(1,"Fahrplan-Datensätze erfolgreich gelesen: "+
    	tourPartCounter);

    }else {throw
    	new Exception("Konnte keine Fahrplan-Daten auslesen!");}
	}
}
