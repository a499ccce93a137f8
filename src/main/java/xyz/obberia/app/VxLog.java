/*
 * Keeps an application log in a bounded in-memory list and, once init has given it a directory, in
 * a file that is moved aside when it grows past 512 KiB. add writes each timestamped line to both
 * places under the instance lock. read prefers the file and falls back to memory when there is no
 * file or the file cannot be read, so before init only the in-memory lines exist.
 */
package xyz.obberia.app;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/** App log: the last lines are kept in memory and every line is appended to a file once
 *  {@link #init} has named its directory. */
public final class VxLog {

    public static final VxLog INSTANCE = new VxLog();

    /**
     * Caps both the in-memory list and the number of lines that read returns.
     */
    private static final int KEEP = 400;

    /** Size above which the log file is moved to obberia.old.log. */
    private static final long FILE_MAX = 512 * 1024;

    /**
     * SimpleDateFormat is not thread-safe, and here it is used only inside the synchronized add.
     */
    private static final SimpleDateFormat time;
    static {
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    private static File file;

    private VxLog() {
    }

    public static void init(File dir) {
        VxLog.file = new File(dir, "obberia.log");
    }

    public static synchronized void add(String tag, String msg) {
        String line = time.format(new Date()) + " [" + tag + "] " + msg;
        File file = VxLog.file;
        if (file != null) {
            try {
                // The size is checked before appending, so the file can pass 524,288 bytes by one
                // line before the next add moves it aside.
                if (file.length() > FILE_MAX) {
                    //noinspection ResultOfMethodCallIgnored
                    file.renameTo(new File(file.getParentFile(), "obberia.old.log"));
                }
                FilesKt.appendText(file, line + "\n", Charsets.UTF_8);
            } catch (Exception ignored) {
                // Logging must not fail the caller.
            }
        }
        // Dropping the oldest line first keeps at most 400 lines in memory.
        if (lines.size() >= KEEP) lines.removeFirst();
        lines.addLast(line);
    }

    public static void app(String msg) {
        add("app", msg);
    }

    /** The last {@link #KEEP} non-empty lines of the file, or the in-memory lines when the file
     *  cannot be read. */
    public static synchronized List<String> read() {
        String text = null;
        try {
            File file = VxLog.file;
            if (file != null) text = FilesKt.readText(file, Charsets.UTF_8);
        } catch (Exception ignored) {
            // Fall back to the in-memory lines.
        }
        if (text != null) {
            Iterator<String> it = StringsKt.lineSequence(text).iterator();
            Iterable<?> all;
            if (!it.hasNext()) {
                all = CollectionsKt.emptyList();
            } else {
                Object first = it.next();
                if (!it.hasNext()) {
                    all = CollectionsKt.listOf(first);
                } else {
                    ArrayList<Object> collected = new ArrayList<>();
                    collected.add(first);
                    while (it.hasNext()) collected.add(it.next());
                    all = collected;
                }
            }
            ArrayList<String> nonEmpty = new ArrayList<>();
            for (Object line : all) {
                if (((String) line).length() > 0) nonEmpty.add((String) line);
            }
            int size = nonEmpty.size();
            // With 450 non-empty lines the loop below copies indices 50 to 449, and with 400 or
            // fewer the whole list is copied.
            if (KEEP >= size) return CollectionsKt.toList(nonEmpty);
            ArrayList<String> tail = new ArrayList<>(KEEP);
            for (int i = size - KEEP; i < size; i++) tail.add(nonEmpty.get(i));
            return tail;
        }
        return CollectionsKt.toList(lines);
    }
}
