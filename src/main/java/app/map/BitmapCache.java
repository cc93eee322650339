/*
 * LRU cache of tile bitmaps keyed by drawable resource name. On a miss, the name is resolved
 * against the owning TiledDrawable's resources and the bitmap is decoded. Entry sizes are counted
 * in kilobytes, so maxSize is a kilobyte budget.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> {

			       public BitmapCache(TiledDrawable drawable, int maxSize, Context context) {
	
			          super(maxSize);
			           
			          this.drawable = drawable;
			          this.context = context;
			       }
			     
			       @Override 
			       public Bitmap create(String key) {
			    	   
			    	  // The key is looked up as a "drawable" resource in this app's package, using
			    	  // the resources stored on the TiledDrawable.
			    	  int resId = TiledDrawable.getResources(this.drawable).getIdentifier(key, "drawable", this.context.getPackageName());
			    	   
			    	   	return BitmapFactory.decodeResource(TiledDrawable.getResources(this.drawable), resId,  null);
			       }

			       @Override 
			       public int sizeOf(String key, Bitmap value) {

			            // Example: a 256 by 256 ARGB_8888 bitmap has 262144 bytes and counts as
			            // 256 toward maxSize.
			            return value.getByteCount() / 1024;
			       }
			
	public final Context context;
	public final TiledDrawable drawable;

}
