package app.sync;

import app.location.api.Component;
import app.location.api.RuleFilter;
import app.core.ItemVersion;
import app.device.StringUtils;

/**
 * Persistent storage for a single location.
 */
public class LocationPoint2 implements ProviderHost
{

    /// common attributes.
    public double latitude, longitude;

    /// optional description.
    public String name, address, address2, phone;
    /**
     * Only the key of the ImageRequest is serialized; writeTo casts it, so image must be an
     * ImageRequest.
     */
    public Stateful image;

    /**
     * initialize an empty location.
     */
    public LocationPoint2()
    {
        super();
        latitude = longitude = 0;
    }

    /**
     * initialize with coordinate pair.
     */
    public LocationPoint2(double lat, double longit, String identification)
    {
        super();

        // copy location information.
        latitude = lat;
        longitude = longit;
        name = identification;
    }

    /**
     * clone object instance.
     */
    @Override
    public ItemVersion clone()
    {
        // clone object and common attributes.
        LocationPoint2 duplicate = new LocationPoint2();
        duplicate.latitude = latitude;
        duplicate.longitude = longitude;
        duplicate.name = name;
        duplicate.address = address;
        duplicate.address2 = address2;
        duplicate.phone = phone;
        duplicate.image = image;
        return duplicate;
    }

    @Override
    public boolean hasFix()
    {
        // Validity is decided by DistanceCalculator.isValidCoordinate; the default constructor's 0,0 goes
        // through the same test.
        return DistanceCalculator.isValidCoordinate(latitude, longitude);
    }
    @Override
    public double latitude()
    {
        return latitude;
    }
    @Override
    public double longitude()
    {
        return longitude;
    }

    ///////////////////////////////////////////////
    // serialization methods.
    ///////////////////////////////////////////////

    /**
     * write attributes to JSON container.
     * @param out container to write object data.
     */
    @Override
    public void writeTo(RuleFilter out, int quick)
    {
        // Keys "lt", "ln", "nm", "al1", "al2", "phn" and "imgurl" are shared with readFrom;
        // renaming one side loses that field in stored data.
        StringUtils.requireKey("lt");
        JsonValue node = (JsonValue)out;
        node.putDouble("lt", latitude);
        node.putDouble("ln", longitude);
        // Empty optional fields are left out rather than written as empty strings.
        if (!StringUtils.isEmpty(name))
        {
            node.putString("nm", name);
        }
        if (!StringUtils.isEmpty(address))
        {
            node.putString("al1", address);
        }
        if (!StringUtils.isEmpty(address2))
        {
            node.putString("al2", address2);
        }
        if (!StringUtils.isEmpty(phone))
        {
            node.putString("phn", phone);
        }

        if (image != null)
        {
            // store image key.
            String path = ((ImageRequest)image).key;
            node.putString("imgurl", path);
        }
    }

    /**
     * read object data fields.
     * @param in container to parse object data.
     */
    @Override
    public void readFrom(RuleFilter in)
    {
        StringUtils.requireKey("lt");

        // get JSON container.
        JsonValue node = (JsonValue)in;

        // read location coordinate fields.
        latitude = node.getDouble("lt");
        longitude = node.getDouble("ln");

        // read display name.
        name = node.getString("nm");

        // read address fields.
        address = node.getString("al1");
        address2 = node.getString("al2");
        phone = node.getString("phn");

        String path = node.getString("imgurl");
        // An image is created only for a non-empty key, so a location written without an image
        // reads back with image unset.
        if (!StringUtils.isEmpty(path))
        {
            // set image key.
            image = new ImageRequest(path, null);
        }
    }

    /**
     * return true if location address is identical to another.
     */
    @Override
    public boolean isSameAs(Component v)
    {
        // Cast comes before the null check: a Component of another class throws ClassCastException
        // instead of returning false.
        LocationPoint2 check = (LocationPoint2)v;
        if (null == check)
        {
            // no match against null.
            return false;
        }
        // Names must match by StringUtils.equal before coordinates are compared at all.
        if (!StringUtils.equal(name, check.name))
        {
            // names do not match.
            return false;
        }

        // compare coordinates at three decimal places.
        int lat1 = (int)(latitude * 1000);
        // Truncation toward zero, not rounding: 12.3456 and 12.3451 both give 12345 and match,
        // while 12.3449 and 12.3452 give 12344 and 12345 and do not; -0.0005 and 0.0005 both give
        // 0.
        int long1 = (int)(longitude * 1000);
        int lat2 = (int)(check.latitude * 1000);
        int long2 = (int)(check.longitude * 1000);

        // check if coordinates are the same.
        return (lat1 == lat2) && (long1 == long2);
    }
}
// end of class
