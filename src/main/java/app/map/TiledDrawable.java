/*
 * Draws a large image from square tiles of a fixed size, drawing only the tiles that cover the
 * canvas clip. Tile bitmaps come from tileCache under a name made of keyPrefix plus a 1-based
 * two-digit index. A BitmapCache resolves such names through the resources this drawable carries.
 */
package app.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

public class TiledDrawable extends BitmapDrawable {
			
		   @Override
		   public void draw (Canvas canvas) {
			    	 
			    	 canvas.getClipBounds(this.clipRect);
			    	 
			    	 // align the clip origin to the tile grid
			    	 this.clipRect.top -= (this.clipRect.top % this.tileSize);
			    	 // Example: with tileSize 256, a clip left edge of 300 becomes 256.
			    	 this.clipRect.left -= (this.clipRect.left % this.tileSize);
			    	 
			    	 try {
				    	 // Both loops stop at the clip edge or the image edge, whichever comes
				    	 // first.
				    	 for (float j = this.clipRect.top; j < this.clipRect.bottom && j < this.height; j += this.tileSize) {
				    		 
				    		 for (float k = this.clipRect.left; k < this.clipRect.right && k < this.width; k += this.tileSize) {
				    		
				    			 // Tiles are indexed row by row. With 4 columns and tileSize 256,
				    			 // the tile at x 256, y 512 is 4 × 2 + 1 = 9, so its key is the
				    			 // prefix plus "10".
				    			 int i = (int)(this.columns * j / this.tileSize + k / this.tileSize);
	         
				    			 String key = String.format("%s%02d", this.keyPrefix, i + 1); 
	         
				                 canvas.drawBitmap(this.tileCache.get(key), k, j, null);
				    		 }
				            	 
				         }
			    	 }
			    	 catch (OutOfMemoryError | Exception ex) {
			    		 // Any exception or OutOfMemoryError is logged and ends this frame's
			    		 // drawing, leaving the remaining tiles undrawn.
			    		 ex.printStackTrace();
			    	 }
			         
		   }
			
			 @Override
			 public int getIntrinsicWidth() {
			      // Reports the float size truncated to int.
			      return (int)this.width;
			 }
			
			 @Override
			 public int getIntrinsicHeight() {
			      return (int)this.height;
			 }

			 public Rect clipRect = new Rect();
			 
			 public LruCache<String, Bitmap> tileCache;
			
			 public double columns;
			
			 public float width;
			 
			 public float height;
			 
			 public float tileSize;
			 
			 public String keyPrefix;
	    		 
			 public Resources resources;
				
			 /**
			  * Static accessor that BitmapCache uses to reach the drawable's resources.
			  */
			 public static Resources getResources(TiledDrawable drawable) {
		          return drawable.resources;
			 }

		 	
}
