package ani3d;

import javax.media.j3d.Transform3D;

/**
 * Turns terrain data into a height grid and places objects on it. Callers run interpol before
 * getData or calcLocations for the same source and description.
 */
public interface Interpolator {


  /**
    Diese Methode fuehrt eine Interpolation der Gelaendehoehen auf der Basis
    der Interpolationsbeschreibung durch.
    @param dataSource Die Gelaendedaten auf denen die Interpolation ausgeführt werden soll
    @param interpol   Beschreibungsobjekt mit Angaben über Interpolationsgebiet
  **/
  public void interpol(SpatialDataSource dataSource,
                       InterpolationDescription interpol) throws Exception;

  /**
    Diese Methode gibt das letzte zwischengespeicherte Interpolationsergebnis als Array zurück.
    Dabei sollte vorher aber interpol für den korrekten Bereich aufgerufen werden.
  **/
  public short[][] getData(SpatialDataSource dataSource,
                           InterpolationDescription interpol) throws Exception;


  /**
    Diese Methode gibt die Koordinaten zurück, die aus dem letzten
    Interpolationsergebnis für die gegebenen Positionen berechnet werden.
    @param dataSource  Aus welcher Datenbasis wird gearbeitet.
    @param interpol    Mit welcher Interpolationsbeschreibung arbeiten wir.
    @param geoDes      Mit welchen Geometrie-Einstellungen arbeiten wir.
    @param busLocation An welchen 2D-Koordinaten liegen die Objekte.
    @param oldLocation An welcher Stelle lagen die Objekte vorher
    @return          Ein Array von Transform3D mit den neuen Berechnungen
  **/
  public Transform3D[] calcLocations(SpatialDataSource dataSource,
                                     InterpolationDescription interpol,
                                     SpatialGeometryDescription geoDes,
                                     BusLocation[] busLocation,
                                     Transform3D[] oldLocation) throws Exception;

  public String getInterpolType();

}
