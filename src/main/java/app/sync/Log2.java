package app.sync;

import android.content.Context;

import app.device.ContextHolder;
import app.device.LockHolder;
import app.location.api.RuleFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * The engine's log. Levels run from 1 (info) and 2 (dump) up to 6 (critical); 7 writes nothing.
 * A line goes to the console when its level reaches consoleLevel and to the log file when it
 * reaches minFileLevel and a context is known.
 */
public class Log2
{
    public static final String TAG = "Briroto";
    public static final LockHolder lock = new LockHolder();
    /** The sessions that use the log. */
    public static Vector<Object> instances = new Vector<Object>();
    public static ContextHolder contextHolder;
    /** While set, a session installs the crash handler. */
    public static boolean enabled = true;
    public static boolean writing;
    public static boolean uploading;
    public static boolean uploadScheduled;
    /** The folder under the app's files folder; null means "briroto_logs". */
    public static String logFolderName;
    public static int minFileLevel = 7;
    public static int consoleLevel = 7;
    public static String serverUrl;

    public static int effectiveLevel()
    {
        return Math.min(consoleLevel, minFileLevel);
    }

    public static void log(int level, String text)
    {
        writeLines(level, level >= minFileLevel, level >= consoleLevel, new StringBuilder(String.valueOf(text)));
    }

    public static void logThrowable(Throwable throwable, boolean severe)
    {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        log(severe ? 6 : 5, trace.toString());
    }

    /** A request or reply body, at dump level. */
    public static void logPacket(String packet)
    {
        log(2, packet);
    }

    public static void logSection(String text)
    {
        log(6, "==== " + text);
    }

    /**
     * Writes the line to the file and the console as asked.
     */
    public static void writeLines(int level, boolean toFile, boolean toConsole, StringBuilder text)
    {
        if (toConsole) {
            int priority = level <= 2 ? android.util.Log.DEBUG : level == 3 ? android.util.Log.INFO
                    : level == 4 ? android.util.Log.WARN : android.util.Log.ERROR;
            android.util.Log.println(priority, TAG, text.toString());
        }
        if (toFile) {
            append(logFile("log"), text.append('\n').toString());
        }
    }

    /**
     * Keeps the details together with the current log under the archive name, e.g. "err".
     */
    public static void archiveLogs(String details, String archiveName, boolean includeLog)
    {
        File current = logFile("log");
        StringBuilder text = new StringBuilder(details).append('\n');
        if (includeLog && current != null && current.exists()) {
            try {
                text.append(new String(java.nio.file.Files.readAllBytes(current.toPath()), "UTF-8"));
            } catch (Exception e) {
                android.util.Log.w(TAG, e);
            }
        }
        append(logFile(archiveName), text.toString());
    }

    /**
     * Takes the console and file levels from the config's settings (g.dbgLog, g.fileLog).
     */
    public static void applyConfig(RuleFilter settings)
    {
        JsonValue values = (JsonValue) settings;
        if (values.hasKey("g.dbgLog")) {
            consoleLevel = (int) values.getLong("g.dbgLog");
        }
        if (values.hasKey("g.fileLog")) {
            minFileLevel = (int) values.getLong("g.fileLog");
        }
    }

    private static File logFile(String name)
    {
        ContextHolder holder = contextHolder;
        Context context = holder == null ? null : holder.context;
        if (context == null) {
            return null;
        }
        File folder = new File(context.getFilesDir(), logFolderName == null ? "briroto_logs" : logFolderName);
        folder.mkdirs();
        return new File(folder, name + ".txt");
    }

    private static void append(File file, String text)
    {
        if (file == null) {
            return;
        }
        lock.lock.lock();
        writing = true;
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        } catch (Exception e) {
            android.util.Log.w(TAG, e);
        } finally {
            writing = false;
            lock.lock.unlock();
        }
    }
}
