package app.device;

import app.sync.ConfigHolder;
import app.sync.DiagnosticsReporter;
import app.sync.Log2;

/**
 * Constructing an instance installs it as the process-wide default handler and keeps the previous
 * handler for chaining.
 */
public abstract class CrashHandler implements Thread.UncaughtExceptionHandler {
    public Thread.UncaughtExceptionHandler defaultHandler;


    public CrashHandler() {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringBuilder builder = new StringBuilder(2048);
        ContextHolder.appendStackTrace(throwable, builder);
        String details = builder.toString();
        // The flag keeps a crash during reporting from being reported again
        if (!((ConfigHolder) this).initialized) {
            ((ConfigHolder) this).initialized = true;
            // Failures while logging or reporting are caught so the previous handler below is
            // still reached.
            try {
                Log2.logSection(details);
                String archiveName = "err";
                StringUtils.prepareArchive(archiveName);
                Log2.archiveLogs(details, archiveName, true);
                if (((ConfigHolder) this).diagnostics != null) {
                    ((ConfigHolder) this).diagnostics.startEvent("crash");
                }
            } catch (Exception exc) {
                Log2.logThrowable(exc, true);
            }
            ((ConfigHolder) this).initialized = false;
        }
        // Passing the crash on keeps the previously installed handler's behaviour; with no
        // previous handler the crash stops here.
        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
