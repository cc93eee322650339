/*
 * Appends the fixed path users/self/consent to a URL buffer, returns false from appendTo and
 * always reports status 1.
 */
package app.sync;

public class ConsentRequest extends BaseRequest2 {
    public ConsentRequest(BaseRequest2.Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean appendTo(StringBuilder urlBuffer) {
        urlBuffer.append("users/self/consent");
        return false;
    }

    @Override
    public int getStatus() {
        return 1;
    }
}
