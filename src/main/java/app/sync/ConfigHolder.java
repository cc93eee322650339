package app.sync;

import app.device.CrashHandler;
import app.device.LockHolder;

/**
 * The process-wide crash handler of the engine. The first session creates it while logging is
 * enabled; a crash is logged, archived and reported to the registered diagnostics.
 */
public class ConfigHolder extends CrashHandler
{
    public static ConfigHolder instance;
    public static final LockHolder lock = new LockHolder();
    /** Set while a crash is being reported. */
    public boolean initialized;
    /** The reporter that gets a "crash" event; the session that registered it clears it on stop. */
    public DiagnosticsReporter diagnostics;
}
