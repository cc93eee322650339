// Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive,
// shut down by Google and not served here): every request answers that Drive is unavailable.
// Only the members the app calls.
package com.google.android.gms.drive;

import java.util.Collections;
import java.util.Iterator;

public class MetadataBuffer implements Iterable<Metadata> {
    public Iterator<Metadata> iterator() {
        return Collections.emptyIterator();
    }

    public void release() {
    }
}
