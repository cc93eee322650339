/*
 * Plain holder for a pan's origin point and a step count.
 */
package app.map;

import android.graphics.PointF;

public class PanState {

        public PointF origin = new PointF();

        public int steps;
    
}
