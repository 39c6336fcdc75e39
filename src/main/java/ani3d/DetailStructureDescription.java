package ani3d;

/**
 * Holds a growing list of layers that is kept valid: no invalid layers and no duplicates.
 */
public class DetailStructureDescription {
 private DetailLayerDescription[] layer=null;


  /**
    Diese Methode fügt einen Layer an die DetailStructureDecription an.
    Dabei wird bei jedem Anfügen die Vollständigkeit der Beschreibung geprüft.
    @param dLDes Der neue DetailLayer
    @exception  Wirft eine Exception, falls die Beschreibung bei Einsatz des neuen Layers fehlerhaft würde.
  */
  public void addLayer(DetailLayerDescription dLDes) throws Exception {
   DetailLayerDescription[] oldLayer=null;
   oldLayer=layer;

   if (layer == null) {
     layer=new DetailLayerDescription[1];
   } else {
     layer= new DetailLayerDescription[layer.length+1];
   }
   for (int i=0; i<layer.length-1; i++) {
    layer[i]=oldLayer[i];
   }
   layer[layer.length-1] = dLDes;

   // A failed check puts back the previous array, so a rejected layer leaves the description
   // unchanged.
   try {
     check();
   } catch (Exception e) {
     layer=oldLayer;
     throw(e);
   }
  }



  /**
    Diese Methode prüft die DetailStructureDescription auf Korrektheit. Sie wird bei jeder Aufnahme
    eines Layers aufgerufen.
    @exception Wirft eine Exception, falls die Beschreibung unvollständig ist.
  **/
  public void check() throws Exception {
   if (layer == null) throw new Exception("DetailStructureDescription: Keine Layer gesetzt");
   for(int i=0; i<layer.length; i++) {
    layer[i].check();
   }
   // Prüfen, ob nicht zwei identische Layer im Korb liegen
   for (int i=0; i<layer.length; i++) {
    for(int k=i+1; k<layer.length; k++) {
     if (layer[i].equals(layer[k])) throw new Exception ("DetailStructureDescription: Layer doppelt enthalten");
    }
   }
  }



  /**
    Diese Methode testet, ob die übergebene DetailStructBeschreibung der enthaltenen gleicht.
    In diesem Fall wird true zurückgegeben, sonst false.
    @exception Wirft eine Exception, falls diese DetailStructBeschreibung selber fehlerhaft ist.
  **/
  public boolean equals(DetailStructureDescription dSDes) throws Exception {
   DetailLayerDescription[] dLDes=null;
   boolean                  existInList=false;

   this.check();
   try {
    dSDes.check();
   } catch (Exception e) {
    return false;
   }
   dLDes = dSDes.getLayers();
   // Equal counts, together with duplicate-free lists, make the membership test below a set
   // comparison that ignores order.
   if (dLDes.length != this.layer.length) return false;
   // Nun für jeden Layer prüfen, ob er in der Liste vorkommt.
   for (int i=0; i<this.layer.length; i++) {
     existInList=false;
     for (int k=0; k<this.layer.length; k++) {
      if (this.layer[i].equals(dLDes[k])) existInList=true;
     }
     if (existInList==false) return false;
   }

   return true;
  }


  /**
    Diese Methode gibt den enthaltenen DetailLayerBeschreibungs-Array zurück.
  **/
  public DetailLayerDescription[] getLayers() throws Exception {
    return layer;
  }

  public String toString() {
    return "";
  }
}
