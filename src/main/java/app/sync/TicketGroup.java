/*
 * Named holder whose item vector and field map are created empty with each instance; setName only
 * assigns the name.
 */
package app.sync;

import app.device.SortableVector;
import app.device.SynchronizedMap;
import app.location.api.Component;
import app.location.api.RuleFilter;

public class TicketGroup implements Component {

        public String name;
        public SortableVector<RuleFilter> items = new SortableVector<RuleFilter>();
        public SynchronizedMap<String, RuleFilter> fields = new SynchronizedMap<String,RuleFilter>();

        public void setName(String c) {
                name = c;
        }
}
