// Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive,
// shut down by Google and not served here): every request answers that Drive is unavailable.
// Only the members the app calls.
package com.google.android.gms.drive.query;

public class Query {
    public static class Builder {
        public Builder addFilter(Filter filter) {
            return this;
        }

        public Builder setSortOrder(SortOrder order) {
            return this;
        }

        public Query build() {
            return new Query();
        }
    }
}
