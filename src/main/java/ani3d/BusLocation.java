package ani3d;

import javax.vecmath.Vector2f;

public class BusLocation {
    /**
     * X and Y are the free coordinates, to the left and downward.
     */
    Vector2f koor = null;        // Koordinaten des Busses. X gibt den freien Wert nach links und Y für den freien Wert nach unten an
    Vector2f direction = null;   // Vektor, der die Fahrtrichtung in den freien Koordinaten angibt
}
