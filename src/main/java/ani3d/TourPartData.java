package ani3d;

/**
 * All values are read as shorts, so anything past 32767 cannot be stored. waitTime is a float,
 * since it is counted down by the time step, which may be fractional.
 */
public class TourPartData {

    short knotX = 0;

    short knotY = 0;
    
    short day = 0;

    short arrivalTime = 0;
    
    float waitTime = 0;

    boolean bus = false;

    boolean arrive = false;

    String lineNr = null;
    
    
    public TourPartData() {}
}
