package ani3d;

/**
 * All values are shorts, so anything past 32767 cannot be stored.
 */
public class TourPartData {

    short knotX = 0;

    short knotY = 0;
    
    short day = 0;

    short arrivalTime = 0;
    
    short waitTime = 0;

    boolean bus = false;

    boolean arrive = false;

    String lineNr = null;
    
    
    public TourPartData() {}
}
