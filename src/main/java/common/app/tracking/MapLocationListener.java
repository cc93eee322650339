package common.app.tracking;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map client of BrirotoManager: gets the tracked friends' records, each with its
 * "brirotoUserLocation" point, whenever one of them moves.
 */
public interface MapLocationListener {
	void userLocation(ArrayList<HashMap> results);
}
