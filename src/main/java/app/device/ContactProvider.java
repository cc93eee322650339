package app.device;

import app.location.api.Component;

/**
 * Receives the text messages that SmsInbox reads.
 */
public interface ContactProvider extends Component {

    void postMessage(boolean incoming, long time, String address, String body);

    void updateSmsTime(Component holder, long time);
}
