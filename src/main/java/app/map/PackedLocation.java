/*
 * Location fix stored as a BinaryValue byte array in one of two encodings. A 48-byte array holds
 * six big-endian doubles: time, latitude, longitude, altitude, accuracy, then an unwritten sixth
 * slot. An array of any other length is read as a Java-serialized PackedLocation. copyFrom and the
 * BinaryValue constructor decode bytes into the fields, while the two other constructors encode
 * values into bytes.
 */
package app.map;

import android.location.Location;

import app.plist.BinaryValue;
import app.plist.DateValue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

public class PackedLocation extends BinaryValue  {
	
	             public GeoPoint point = new GeoPoint(); 
	             public double time;
	             public double altitude;
	             public double accuracy;
	
	             public PackedLocation() {
	             }
	             
	             public void copyFrom(BinaryValue other) {
	            	 // The byte array is shared with other rather than copied, so later changes to
	            	 // either array show in both. A null array fails at the length check.
	            	 this.bytes = other.bytes;
	            	 
	            	 // 48 bytes is six 8-byte doubles, and the relative get() calls advance
	            	 // through the slots in order, starting from time.
	            	 if (this.bytes.length == 48) {
			            	 ByteBuffer buffer = ByteBuffer.wrap(this.bytes);  // big-endian by default
			            	 DoubleBuffer dbuf = buffer.asDoubleBuffer();
			
			                 // The first five slots are read; the sixth is unused.
			                 this.time = dbuf.get(); 
			                 this.point.latitude = (dbuf.get());
			                 this.point.longitude = (dbuf.get());
			                 this.altitude = (dbuf.get()); 
			                 this.accuracy = (dbuf.get());
			         }
			         else {
			        	 // Any other length is treated as Java serialization of a whole
			        	 // PackedLocation, whose point object is taken over directly. If reading
			        	 // or the cast fails, the exception is swallowed and the fields keep their
			        	 // earlier values.
			        	 try {
			        		  ByteArrayInputStream bis = new ByteArrayInputStream(this.bytes);
			        		  ObjectInputStream in = new ObjectInputStream(bis);
			        		  
			        		  PackedLocation v = (PackedLocation)in.readObject();
			        		  
			        		  this.time = v.time;
			        		  this.point = v.point;
			        		  this.altitude = v.altitude;
			        		  this.accuracy = v.accuracy;
			                  
			        	 }
			        	 catch (Exception ex) {
			        		  
			             }
	
			        
			         }
	            	 
	             }
	             
	             public PackedLocation(Double time, Double latitude, Double longitude, Double altitude, Double accuracy) {
	            	 // DoubleSize is 8, so the array holds 48 bytes and later decodes through the
	            	 // 48-byte branch. Slot 5 stays zero because new arrays are zero-filled.
	            	 this.bytes = new byte[DoubleSize * 6];
	            	 
	            	 ByteBuffer buffer = ByteBuffer.wrap(this.bytes);  // big-endian by default
	            	 DoubleBuffer dbuf = buffer.asDoubleBuffer();
	
	            	  // These are absolute puts by slot index. Each Double is unboxed, so a null
	            	  // argument throws NullPointerException.
	            	  dbuf.put(0, time); 
	            	  dbuf.put(1, latitude); 
	            	  dbuf.put(2, longitude); 
	            	  dbuf.put(3, altitude); 
	            	  dbuf.put(4, accuracy); 

	             }
	             
	             public PackedLocation(Location other) {
	            	 this.bytes = new byte[DoubleSize * 6];
	            	 
	            	 ByteBuffer buffer = ByteBuffer.wrap(this.bytes);  // big-endian by default
	            	 DoubleBuffer dbuf = buffer.asDoubleBuffer();
	              
	           	     dbuf.put(0, DateValue.toDouble(other.getTime())); 
	           	     dbuf.put(1, other.getLatitude()); 
	           	     dbuf.put(2, other.getLongitude()); 
	           	     dbuf.put(3, other.getAltitude()); 
	           	     dbuf.put(4, other.getAccuracy()); 
		            	 
	             }
	             
		         /**
		          * Same decoding as copyFrom, including the shared array and the silently ignored
		          * failure.
		          */
		         public PackedLocation(BinaryValue value) {
	            	          this.bytes = value.bytes;
	            	
	            	          if (this.bytes.length == 48) {
			            	          ByteBuffer buffer = ByteBuffer.wrap(this.bytes);  // big-endian by default
			            	          DoubleBuffer dbuf = buffer.asDoubleBuffer();
			
					                  this.time = dbuf.get(); 
					                  this.point.latitude = (dbuf.get());
					                  this.point.longitude = (dbuf.get());
					                  this.altitude = (dbuf.get()); 
					                  this.accuracy = (dbuf.get());
					          }
					          else {
					        	  try 
					        	  {
					        		  ByteArrayInputStream bis = new ByteArrayInputStream(this.bytes);
					        		  ObjectInputStream in = new ObjectInputStream(bis);
					        		  
					        		  PackedLocation v = (PackedLocation)in.readObject();
					        		  
					        		  this.time = v.time;
					        		  this.point = v.point;
					        		  this.altitude = v.altitude;
					        		  this.accuracy = v.accuracy;
					                  
					        	  }
					        	  catch (Exception ex) {
					        		  
					              }
					        
					          }
	                  }
	
	              /**
	               * Double.SIZE of 64 bits divided by Byte.SIZE of 8 bits gives 8 bytes per
	               * double.
	               */
	              private final static int DoubleSize = Double.SIZE / java.lang.Byte.SIZE;
		
}
