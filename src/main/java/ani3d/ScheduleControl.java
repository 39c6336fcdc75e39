/*
 * Simulates buses moving along a schedule in fixed time steps and reports their positions and
 * headings. Each step advances the clock, turns every tour whose first record is due into a
 * Travel, moves each Travel toward its current target record, and drops those whose target has
 * become the end marker. Records come from the ScheduleDataSource array and are read in order
 * through dataPos; a tour is its run of records up to and including a -1 marker. Callers either
 * fast-forward with getBusLocations or step once with nextBusLocations, and the clock only moves
 * forward.
 */
package ani3d;

import javax.vecmath.Vector2f;


public class ScheduleControl {

	/**
	 * Marker value for a record that is skipped while moving; passing it sets bit 0 of the
	 * Travel's mode.
	 */
	private final int WAYNOTFOUNDSIGN = -2;
	/**
	 * Marker value that closes each tour's records; a Travel whose target is this record is
	 * removed.
	 */
	private final int TRAVELEND = -1;
	private MainApplet mainApplet = null;

	private ScheduleDataSource scheduleData = null;

	/**
	 * Index of the first record not yet turned into a Travel; iniTravel always leaves it at the
	 * start of a tour.
	 */
	private int dataPos = 0;

	private float timeStep = 1;
	private float time = 0;

	private Travel [] travel = null;




	/**
	 * One bus on its tour: pos is its current position, zeiger is the index in tourData of the
	 * record it is heading for or waiting at, and tourData holds the tour's records from the first
	 * knot through the end marker.
	 */
	class Travel {

		Vector2f pos;

		int zeiger = 0;

		/**
		 * Bit 0 is set when a -2 marker is passed and cleared while the bus waits at a knot.
		 */
		int mode = 0;

		boolean bus = false;

		String lineNr;

		TourPartData [] tourData = null;

	}



	public ScheduleControl(MainApplet mainApplet, ScheduleDataSource scheduleData,
		float timeStep) {

		this.mainApplet = mainApplet;

		// If the data source failed to load, getFileName throws and the failure is reported
		// through setError; the object is still built.
		try{
			this.scheduleData = scheduleData;

			this.timeStep = timeStep;


			this.mainApplet.log(1, "ScheduleControl-Konstruktor aufgerufen für" +
				" ScheduleDataFile: "+this.scheduleData.getFileName());

			this.mainApplet.log(2, "TimeStep: "+this.timeStep);

		} catch(Exception e) {
			this.mainApplet.setError("Fehler beim Generieren von SpatialGeometry: "+
				e.getMessage());
		}
	}





	// A marker record has equal negative values in knotX, knotY, arrivalTime
	// and waitTime; that value is returned as the sign, otherwise 0.
	private int controlSign(TourPartData tourData) throws Exception {
     if((tourData.knotX<0)&&(tourData.knotY==tourData.knotX)&&(tourData.knotX==tourData.arrivalTime)
     &&(tourData.knotX==tourData.waitTime)) return tourData.knotX; else return 0;
  }




	private void controlTravel() throws Exception{

    TourPartData [] tourData = null;

		tourData = scheduleData.getTourData();

    // Stops at the first tour whose start is still in the future, so tours must be ordered by
    // first arrival time; iniTravel moves dataPos past each started tour, which lets the loop end.
    while(dataPos<tourData.length) {

    	if(tourData[dataPos].arrivalTime>time) {
        return;
      }

      else iniTravel();

		}
	}







	private void deleteTravel() throws Exception{

		Travel [] neuTravel = null;

		if(travel==null) return;

		int counter = travel.length;

		// Two passes: the first counts the survivors, the second copies them in their original
		// order into an array of exactly that size.
		for(int i=0;i<travel.length;i++) {
			if(controlSign(travel[i].tourData[travel[i].zeiger])==TRAVELEND) {
        mainApplet.log(2, "Lösche Bus aus Liste");
        counter--;
        }
    }

    neuTravel = new Travel[counter];

    counter = 0;

    for(int i=0;i<travel.length;i++) {

  		if(controlSign(travel[i].tourData[travel[i].zeiger])!=TRAVELEND) {
  			neuTravel[counter] = travel[i];
        counter++;
  		}
  	}

    travel = neuTravel;
  }








  /**
   * Order matters: tours started at the new time are moved in the same step, and deletion runs
   * after moving, so a Travel whose zeiger has just reached the end marker is removed before it is
   * reported.
   */
  private void doTimeStep() throws Exception{

    time = time + timeStep;

    controlTravel();

    moveTravel();

    deleteTravel();
  }








	public BusLocation[] getBusLocations(float untilTime, BusLocation [] busLoc)
                       throws Exception {

    mainApplet.log(2, "GetBusLocations aufgerufen mit Time = "+untilTime);

    mainApplet.log(2, "Spule nun Fahrplan vor...");

    while(time<(untilTime-timeStep*2)) doTimeStep();


    // Stepping stops two steps short so that this final step lands one step before untilTime; e.g.
    // time 0, step 1, untilTime 10: the loop ends at 8 and this step reaches 9. If time is already
    // that far, only this one step runs.
    busLoc = nextBusLocations(busLoc);


    mainApplet.log(2, "...erfolgreich vorgespult bis Time = "+time);

    mainApplet.log(2, "Gebe Locations zurück");


    return busLoc;
  }










  private void iniTravel() throws Exception{

    TourPartData [] tourData = null;

    TourPartData neu = null;

    Travel reisend = new Travel();

    int counter = 0;

    Travel [] help = null;

		mainApplet.log(2, "Trage neuen Bus in Liste ein");

    tourData = scheduleData.getTourData();

    neu = tourData[dataPos];

    // The first record is the start position, so the bus heads for record 1 at once.
    reisend.zeiger = 1;

    reisend.pos = new Vector2f();

    reisend.pos.x=neu.knotX;
    reisend.pos.y=neu.knotY;

    reisend.bus=neu.bus;

    reisend.lineNr=neu.lineNr;

    // Counts records through the end marker inclusive; e.g. two knots followed by a -1 marker give
    // counter 3.
    do{

    	counter++;

    } while(controlSign(tourData[dataPos+counter-1])!=TRAVELEND);

    reisend.tourData = new TourPartData[counter];

    counter = 0;

    do {

    	counter++;

    	reisend.tourData[counter-1] = tourData[dataPos+counter-1];

    }while(controlSign(tourData[dataPos+counter-1])!=TRAVELEND);

    // Skips past the end marker to the next tour's first record.
    dataPos = dataPos + counter;

    // The array grows by one and the new Travel is appended after the existing ones.
    if(travel==null) counter=1; else counter=travel.length+1;

    help = new Travel[counter];

    for(int i=0;i<counter-1;i++) help[i] = travel[i];

    help[counter-1] = reisend;

    travel = help;
  }






	private void moveTravel() throws Exception{

    float timeLeft = 0;

    float xV=0;
    float yV=0;

    float xAdd=0;
    float yAdd=0;

    if(travel==null) return;

    for(int i=0;i<travel.length;i++) {

    	// Time remaining until the target's arrival time, and the distance still to cover.
    	timeLeft=travel[i].tourData[travel[i].zeiger].arrivalTime-time;

      xAdd=travel[i].tourData[travel[i].zeiger].knotX-travel[i].pos.x;
      yAdd=travel[i].tourData[travel[i].zeiger].knotY-travel[i].pos.y;

      // A -2 marker is passed in this step without moving; the next step heads for the record
      // after it.
      if(controlSign(travel[i].tourData[travel[i].zeiger])==WAYNOTFOUNDSIGN) {

      	travel[i].zeiger++;

        travel[i].mode = travel[i].mode | 1;
      }

      else{

      	// Less than one step remains, or the arrival time is already past, so the bus jumps onto
      	// the knot.
      	if(((xAdd!=0)||(yAdd!=0))&&timeLeft<timeStep) {

        	travel[i].pos.x=travel[i].tourData[travel[i].zeiger].knotX;

        travel[i].pos.y=travel[i].tourData[travel[i].zeiger].knotY; }

      	else if((xAdd==0)&&(yAdd==0)) {

        	travel[i].mode=travel[i].mode&254;

          // tourData holds references to the records returned by getTourData, so this counts the
          // wait down on those shared objects in place, and the value is not restored.
          travel[i].tourData[travel[i].zeiger].waitTime =
          	(travel[i].tourData[travel[i].zeiger].waitTime)-timeStep;

          if(travel[i].tourData[travel[i].zeiger].waitTime<=0) {

          	travel[i].zeiger++;
          }

        } else {

        	// Moves an equal share of the remaining distance per step so the knot is reached at
        	// its arrival time; e.g. 100 units with 10 time left and step 1 gives 10 per step.
        	xV=xAdd/(timeLeft/timeStep);
          yV=yAdd/(timeLeft/timeStep);
          travel[i].pos.x=travel[i].pos.x+xV;
          travel[i].pos.y=travel[i].pos.y+yV;
        }
      }
    }
	}








	public BusLocation[] nextBusLocations (BusLocation [] busL) throws Exception
  {

  	int anzahlBus = 0;

  	float difX = 0;
  	float difY = 0;
  	float length = 0;


    mainApplet.log(2,"Time: "+time);
    doTimeStep();

    if(travel==null) anzahlBus = 0;
    	else anzahlBus = travel.length;

    // The caller's array is reused when the bus count is unchanged; otherwise a new one is built.
    // Entries follow the order of travel, so after a deletion an index may belong to a different
    // bus.
    if(busL==null||busL.length!=anzahlBus) {

    	busL = new BusLocation[anzahlBus];

      for(int i=0;i<anzahlBus;i++) {

      	busL[i] = new BusLocation();
        busL[i].koor = new Vector2f();
        busL[i].direction = new Vector2f();
      }
    }

    for(int i=0;i<anzahlBus;i++) {

    	busL[i].koor.x = travel[i].pos.x;
      busL[i].koor.y = travel[i].pos.y;


      difX=0;
      difY=0;

      // Direction is the segment from the previous knot to the current target, or from the first
      // to the second record before the bus has a previous knot. A -2 marker is no knot, so the
      // record before it is taken.
      if(travel[i].zeiger>0) {

        int vorher = travel[i].zeiger-1;
        if(controlSign(travel[i].tourData[vorher])==WAYNOTFOUNDSIGN) vorher--;

      	difX=travel[i].tourData[travel[i].zeiger].knotX-travel[i].tourData[vorher].knotX;

        difY=travel[i].tourData[travel[i].zeiger].knotY-travel[i].tourData[vorher].knotY;

      }else if(travel[i].tourData.length>1){

      		difX=travel[i].tourData[travel[i].zeiger+1].knotX-travel[
      			i].tourData[travel[i].zeiger].knotX;
                		
          difY=travel[i].tourData[travel[i].zeiger+1].knotY-travel[
          	i].tourData[travel[i].zeiger].knotY;
              }

      length = (float)Math.sqrt(difX*difX+difY*difY);

      // A zero-length segment, e.g. two consecutive records on the same knot, falls back to the
      // unit x direction so there is no division by zero.
      if(length<=0.000001) {
      	difX = 1;
        difY = 0;
        length = 1;
      }

      busL[i].direction.x=difX/length;
      busL[i].direction.y=difY/length;

    }

    return busL;
  }

}
