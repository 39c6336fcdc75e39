/*
 * Describes a rectangular window with each bound a fraction from 0 to 1, plus the grid size of the
 * interpolated result. It offers validation and a comparison of all six fields.
 */
package ani3d;

public class InterpolationDescription {
  float        minX=0;
  float        minY=0;
  float        maxX=1;
  float        maxY=1;

  int          destWidth=100;
  int          destHeight=100;

  public void check() throws Exception {
    // Bounds are inclusive, so 0.0 and 1.0 pass; the window must also have positive width and
    // height.
    if (minX < 0.0 || minX > 1.0) throw new Exception ("InterpolationDescription: MinX out of Bounds");
    if (minY < 0.0 || minY > 1.0) throw new Exception ("InterpolationDescription: MinY out of Bounds");
    if (maxX < 0.0 || maxX > 1.0) throw new Exception ("InterpolationDescription: MaxX out of Bounds");
    if (maxY < 0.0 || maxY > 1.0) throw new Exception ("InterpolationDescription: MaxY out of Bounds");
    if (maxX <= minX) throw new Exception ("InterpolationDescription: MaxX <= MinX");
    if (maxY <= minY) throw new Exception ("InterpolationDescription: MaxY <= MaxY");

    // A size of 1 or less is rejected, so each destination axis gets at least two samples.
    if (destWidth <= 1) throw new Exception ("InterpolationDescription: DestWidth <= 0");
    if (destHeight <= 1) throw new Exception ("InterpolationDescription: DestHeight <= 0  ");
  }

  /**
    Diese Methode vergleicht die enthaltene Beschreibung mit der übergebenen.
    Gib true zurück, wenn beide gleich sind, false sonst.
  **/
  public boolean equals(InterpolationDescription other) throws Exception {
    if (other==null) return false;
    // Floats are compared with exact ==, so bounds produced by different arithmetic may not count
    // as equal; a null argument gives false.
    if (destWidth  == other.destWidth &&
        destHeight == other.destHeight &&
        other.minX == minX &&
        other.minY == minY &&
        other.maxX == maxX &&
        other.maxY == maxY) return true;
    else return false;
  }


  public String toString() {
    return "AHA";
  }
}
