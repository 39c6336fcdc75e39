/*
 * Runs the animation loop on its own thread. Each pass asks the ScheduleControl for the next bus
 * locations, turns them into Transform3D objects through the applet's interpolator, hands them to
 * the AnimationBranchControl, and then sleeps half a second. The loop has no exit condition, so it
 * ends only when a call throws. The message is then logged through setError and the thread
 * finishes.
 */
package ani3d;

import javax.media.j3d.Transform3D;

public class MainThread extends Thread {
    private MainApplet mainApplet = null;
    private ScheduleControl scheduleControl = null;

    /**
     * MainThread Konstruktor.
     */
    public MainThread(MainApplet mainApplet, ScheduleControl scheduleControl) {
        super();

        this.mainApplet = mainApplet;
        this.scheduleControl = scheduleControl;

        this.mainApplet.log(1,"MainThread-Konstruktor aufgerufen");
    }

    public void run(){
        BusLocation[] busLocs = null;
        Transform3D[] transforms = null;

        try {
            // busLocs is still null here, so the array passed in is never filled for this caller;
            // the loop starts from nextBusLocations(null).
            scheduleControl.getBusLocations(20, busLocs);
            for ( ; ; ){
                    busLocs = scheduleControl.nextBusLocations(busLocs);
                    mainApplet.log(2, "NextBusLocs aufgerufen. Erhalte nun "+busLocs.length +" Bus-Einträge");

                    if (busLocs.length > 0){
                        mainApplet.log(2, busLocs[0].koor.x+"/"+busLocs[0].koor.y + "   "+busLocs[0].direction.x+"/"+busLocs[0].direction.y);
                    }

                    // The previous transforms array is passed back in, so calcLocations can reuse
                    // its Transform3D objects while the bus count stays the same.
                    transforms = mainApplet.interpolator.calcLocations(mainApplet.spDataSource, mainApplet.interpolDescription, mainApplet.geoDes, busLocs, transforms);

                    mainApplet.animationBranchControl.setGroups(transforms);

                        Thread.sleep(500);

            }
        } catch (Exception err){
            mainApplet.setError("MainThread: " + err.getMessage());
        }
    }
}
