package ani3d;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Helpers that read little-endian values by reversing the bytes and then using the big-endian
 * DataInputStream readers.
 */
public final class DataAccess {
   /**
    * Only the first four bytes of b are used; a shorter array throws
    * ArrayIndexOutOfBoundsException.
    */
   public static float readFloatInverted(byte[] b) throws Exception {
   	DataInputStream in = null;
    float f= 0;
   	
   	// Mach ein endian inversen DataInputStream aus diesen Bytes
   	// könnte man besser machen!
   	byte[] bNew=new byte[4];
   	for (int i=0; i< 4; i++) {
   	 bNew[i]=b[3-i];
   	}
   	in=new DataInputStream(new ByteArrayInputStream(bNew));
   	f=in.readFloat();
   	return f;
   }
   
   public static float readFloatInverted(DataInputStream in) throws Exception {
    float f= 0;
    byte[] b;
   	
   	// 4 Bytes lesen und endian invers auswerten
   	b = new byte[4];
   	// A single read may return fewer bytes than are left in the stream; any short read counts as
   	// failure here.
   	if (in.read(b) != 4) {
   	 throw new Exception("Konnte nicht 4 Bytes für einen Float lesen");	
   	} 
   	f=readFloatInverted(b);
   	return f;
   }
   
   public static int readIntInverted(byte[] b) throws Exception {
   	DataInputStream in = null;
    int i= 0;
   	
   	// Mach ein endian inversen DataInputStream aus diesen Bytes
   	// könnte man besser machen!
   	byte[] bNew=new byte[4];
   	for (int j=0; j< 4; j++) {
   	 bNew[j]=b[3-j];
   	}
   	in=new DataInputStream(new ByteArrayInputStream(bNew));
   	i=in.readInt();
   	return i;
   }
   
   public static int readIntInverted(DataInputStream in) throws Exception {
    int i= 0;
    byte[] b;
   	
   	// 4 Bytes lesen und endian invers auswerten
   	b = new byte[4];
   	if (in.read(b) != 4) {
   	 throw new Exception("Konnte nicht 4 Bytes für einen Int lesen");	
   	} 
   	i=readIntInverted(b);
   	return i;
   }
	    
	/**
	 * Only b[0] and b[1] are used, and b[1] becomes the high byte.
	 */
	public static short readShortInverted(byte[] b) throws Exception {
	 	DataInputStream in =null;
	    short l=0;
	 	   	
	   	// Mach ein endian inversen DataInputStream aus diesen Bytes
	   	// könnte man besser machen!
	   	byte  b2[]=new byte[2];
	   	for (int j=0; j< 2; j++) {
	   	 b2[j]=b[1-j];
	   	}
	   	in=new DataInputStream(new ByteArrayInputStream(b2));
	   	l=in.readShort();
	   	return l;  	
	}
	   
	public static short readShortInverted(DataInputStream in) throws Exception {
	    short l= 0;
	    byte[] b;
	   		
	   	// 2 Bytes lesen und endian invers auswerten
	   	b = new byte[2];
	   	if (in.read(b) != 2) {
	   	 throw new Exception("Konnte nicht 2 Bytes für einen Short lesen");	
	   	} 
	   	l=readShortInverted(b);
	   	return l;
	 }
	    
   	/**
   	 * Length-prefixed string: a signed length byte, so 128 to 255 become negative and yield an
   	 * empty string. Each following byte becomes a char without charset decoding, and bytes 0x80
   	 * and up sign-extend.
   	 */
   	public static String readString(DataInputStream in) throws Exception {
   	 int length;
   	 String s="";
   	 
   	 length=in.readByte();
   	 for (int i=0; i<length; i++) {
   	  s=s + (char)in.readByte();
   	 }
   	 return s;
   	}
}
