package app.sync;

import app.core.DataProvider;
import app.location.api.Component;

/**
 * Component that exposes the DataProvider it draws its data from.
 */
public interface SessionSource extends Component {

    public abstract DataProvider getSource();

}
