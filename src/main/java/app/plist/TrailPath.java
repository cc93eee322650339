package app.plist;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dd.plist.NSObject;

/**
 * A trail's outline on a map, kept in a trail dictionary beside its plist values. It is built
 * at run time and is never written to a plist: callers take it out of a dictionary before
 * storing or passing the dictionary on.
 */
public class TrailPath extends Value {

    public Path path = new Path();

    /** 1 for an area (a marker or a rectangle), 0 for a line. */
    public int type;

    /** A line through points written "{x,y}". */
    public TrailPath(String[] points) {
        for (int i = 0; i < points.length; i++) {
            String[] xy = points[i].replaceAll("[{}\\s]", "").split(",");
            float x = Float.parseFloat(xy[0]);
            float y = Float.parseFloat(xy[1]);
            if (i == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);
        }
    }

    /** A round marker of the given diameter. */
    public TrailPath(PointF point, float size) {
        type = 1;
        path.addCircle(point.x, point.y, size / 2, Path.Direction.CW);
    }

    public TrailPath(RectF rect) {
        type = 1;
        path.addRect(rect, Path.Direction.CW);
    }

    @Override
    NSObject toPlist() {
        throw new UnsupportedOperationException("a trail path is not a plist value");
    }
}
