/*
 * Hands out increasing integer IDs from a shared static counter; the first call returns 1001.
 */
package ani3d;

public final class Tools {

    private static int idCount = 1000;
  
    
    public static int makeID() {
        idCount++;
        return idCount;
    }
    
}
