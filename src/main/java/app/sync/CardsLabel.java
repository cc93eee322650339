/*
 * Request piece that appends the fixed text "cards" to a builder, returns false from appendTo and
 * always reports status 1.
 */
package app.sync;

public class CardsLabel extends BaseRequest2 {

    public CardsLabel(Callback cb) {

        callback = cb;
    }

    @Override
    public boolean appendTo(StringBuilder s) {

        s.append("cards");

        return false;
    }

    @Override
    public int getStatus() {

        return 1;
    }
}
