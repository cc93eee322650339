package app.sync;

import app.model.TextSource;

/**
 * Callbacks for each text change, each input and the final submission.
 */
public interface TextListener extends TextSource {
    void onChange(String str);
    void onInput(String str);
    void onSubmit(String str);
}
