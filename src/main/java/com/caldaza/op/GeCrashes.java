/*
 * Copies recent abnormal exits of this app into a text file beside the app's files directory, once
 * per process and only on API 30 and later. collect starts one background thread whose run asks
 * ActivityManager, by reflection, for exit records and keeps native crashes, ANRs and certain
 * system kills newer than the timestamp saved in preferences. anr reduces ANR records to the app's
 * main-thread stack, and tombstone walks native traces with the small Proto reader. New entries
 * are appended to the file, which is trimmed to the newest MAX_ENTRIES, and the newest timestamp
 * is saved so an exit is not written twice.
 */
package com.caldaza.op;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.InputStream;

public class GeCrashes implements Runnable {
    /**
     * Every entry ends with END, and newest counts these separators to find entry boundaries, so
     * an entry's own text must not contain END.
     */
    static final String FILE = "gecrash.txt", END = "\n----ge----\n";
    static final int MAX_ENTRIES = 20;
    static boolean started;

    final Context app;

    GeCrashes(Context app) {
        this.app = app;
    }

    static void collect(Context app) {
        if (started || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        started = true;
        new Thread(new GeCrashes(app), "ge-crashes").start();
    }

    public void run() {
        try {
            SharedPreferences prefs = app.getSharedPreferences("ge_crashes", 0);
            long last = prefs.getLong("last", 0);
            // lastUpdateTime is used only for kill records, so kills from before the current build
            // was installed are ignored.
            long updated = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
            Object am = app.getSystemService(Context.ACTIVITY_SERVICE);
            java.lang.reflect.Method method = am.getClass().getMethod("getHistoricalProcessExitReasons", String.class, int.class, int.class);
            StringBuilder fresh = new StringBuilder();
            long newest = last;
            // Arguments are the package, pid 0 for any process, and at most five records.
            for (Object reason : (java.util.List<?>) method.invoke(am, app.getPackageName(), 0, 5)) {
                int code = (Integer) call(reason, "getReason");
                long when = (Long) call(reason, "getTimestamp");
                String kill = kill(code);
                // Kept: native crashes and ANRs newer than last, and kill codes named by kill()
                // that are newer than both last and the update time; a low-memory kill stamped
                // before lastUpdateTime is skipped, while a native crash at that time is kept if
                // newer than last.
                if (when <= last || (code != ApplicationExitInfo.REASON_CRASH_NATIVE && code != ApplicationExitInfo.REASON_ANR && (kill == null || when <= updated))) continue;
                newest = Math.max(newest, when);
                Object description = call(reason, "getDescription");
                String text = String.valueOf(description),
                        memory = "Memory at exit: PSS " + call(reason, "getPss") + " KB, RSS " + call(reason, "getRss") + " KB\n";
                if (kill != null) {
                    int importance = (Integer) call(reason, "getImportance");
                    fresh.append("kill\n").append(when).append("\nKilled by Android: ").append(kill)
                            .append(importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ? ", in the foreground" : ", in the background")
                            .append('\n').append(memory).append("Importance at exit: ").append(importance)
                            .append(description != null ? "\n" + description : "").append(END);
                    continue;
                }
                byte[] trace = null;
                try {
                    InputStream is = (InputStream) call(reason, "getTraceInputStream");
                    if (is != null) trace = SplashActivity.bytes(is);
                } catch (Throwable ignored) {}
                String[] parts = code == ApplicationExitInfo.REASON_ANR
                        ? anr(text, trace, app.getPackageName())
                        : tombstone(text, trace);
                fresh.append(code == ApplicationExitInfo.REASON_ANR ? "anr" : "native").append('\n').append(when).append('\n')
                        .append(parts[0].replace('\n', ' ')).append('\n').append(memory)
                        .append(parts[1]).append(END);
            }
            if (fresh.length() > 0) {
                java.io.File dir = app.getFilesDir().getParentFile();
                java.io.File file = new java.io.File(dir, FILE), temp = new java.io.File(dir, FILE + ".tmp");
                String prior = file.exists() ? SplashActivity.text(new java.io.FileInputStream(file)) : "";
                java.io.FileOutputStream os = new java.io.FileOutputStream(temp);
                // Old and new text are trimmed together, so the file never holds more than
                // MAX_ENTRIES entries; the stream is closed even when the write fails.
                try {
                    os.write(newest(prior + fresh).getBytes("UTF-8"));
                } finally {
                    os.close();
                }
                // Written to a .tmp sibling first and then renamed over the file, so an
                // interrupted write leaves the previous file intact.
                temp.renameTo(file);
            }
            // Saved only after the file write; if that write throws, the catch skips this line and
            // the same records are retried on the next run.
            prefs.edit().putLong("last", newest).commit();
        } catch (Throwable bug) {}
    }

    static String kill(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low memory";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "too much CPU or memory";
            case ApplicationExitInfo.REASON_OTHER: return "other reason";
            case ApplicationExitInfo.REASON_FREEZER: return "frozen";
            default: return null;
        }
    }

    /**
     * Returns the text after the 21st END counted from the end, which is the last MAX_ENTRIES
     * entries. With 25 entries the loop stops on the END closing entry 5 and keeps entries 6 to
     * 25; with 20 or fewer, lastIndexOf reaches -1 and the whole text is kept.
     */
    static String newest(String text) {
        int entries = 0, start = text.length();
        while (entries <= MAX_ENTRIES && start >= 0) {
            start = text.lastIndexOf(END, start - 1);
            ++entries;
        }
        return start < 0 ? text : text.substring(start + END.length());
    }

    /**
     * Invokes a public no-argument method by name; its exceptions reach run's outer catch, except
     * around the trace stream.
     */
    static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }

    static String[] anr(String text, byte[] trace, String pkg) throws Exception {
        StringBuilder main = new StringBuilder();
        if (trace != null) {
            String[] lines = new String(trace, 0, Math.min(trace.length, 1048576), "UTF-8").split("\n");
            boolean proc = false, reading = false;
            int count = 0;
            for (String line : lines) {
                // proc is true from the line naming this package's command line until the next
                // process header.
                proc = line.startsWith("----- pid ") ? false
                        : proc || line.equals("Cmd line: " + pkg);
                // reading starts on the main thread's header line inside that process and stops at
                // the first blank line; at most 80 lines are kept.
                reading = reading ? !line.trim().isEmpty() : proc && line.startsWith("\"main\"");
                if (reading && count++ < 80) main.append(line).append('\n');
            }
        }
        // The summary is the description up to its first " (", so "abc (def)" gives "ANR: abc"; a
        // description without one is kept whole.
        int space = text.indexOf(" (");
        return new String[]{"ANR: " + (space > 0 ? text.substring(0, space) : text), text + "\n" + main};
    }

    /**
     * Reads protobuf wire format from data between pos and end: next reads a tag into field and
     * wire, then the caller reads the value with varint, string or sub, or calls skip, which
     * leaves pos on the next tag. Reads past the array throw, and tombstone catches that.
     */
    static class Proto {
        final byte[] data;
        final int end;
        int pos;
        int wire;
        int field;

        Proto(byte[] buffer, int from, int to) {
            data = buffer;
            pos = from;
            end = to;
        }

        boolean more() {
            return pos < end;
        }

        void next() {
            long tag = varint();
            field = (int) (tag >>> 3);
            wire = (int) (tag & 7);
        }

        /**
         * Base-128 little-endian: each byte adds its low seven bits, and a byte below 0x80 is the
         * last one. Bytes 0xAC 0x02 give 0x2C + (2 << 7) = 300.
         */
        long varint() {
            long value = 0;
            for (int base = 0; ; base += 7) {
                byte b = data[pos++];
                value |= (long) (b & 0x7f) << base;
                if ((b & 0xff) < 0x80) break;
            }
            return value;
        }

        Proto sub() {
            int count = (int) varint();
            Proto proto = new Proto(data, pos, pos + count);
            pos += count;
            return proto;
        }

        String string() {
            int count = (int) varint();
            String text = new String(data, pos, count, java.nio.charset.Charset.forName("UTF-8"));
            pos += count;
            return text;
        }

        void skip() {
            if (wire == 0) varint();
            else if (wire == 1) pos += 8;
            else if (wire == 2) pos += (int) varint();
            else if (wire == 5) pos += 4;
            else throw new IllegalStateException("wire type " + wire);
        }
    }

    /**
     * Returns a one-line summary and a detail block from a native tombstone trace, or the
     * description alone when the trace is absent or cannot be parsed.
     */
    static String[] tombstone(String text, byte[] trace) {
        if (trace == null) return new String[]{"Native crash: " + text, ""};
        try {
            Proto tomb = new Proto(trace, 0, trace.length);
            java.util.List<Proto> threads = new java.util.ArrayList<>();
            String build = "", tname = "", codeName = "", abort = "", message = "";
            long tid = 0, signal = 0, fault = -1;
            int code = 0;
            // Thread messages are only collected in this loop because the crashing tid may come
            // after them in the stream; the second loop matches them.
            while (tomb.more()) {
                tomb.next();
                if (tomb.field == 6 && tomb.wire == 0) tid = tomb.varint();
                else if (tomb.field == 14 && tomb.wire == 2) abort = tomb.string();
                else if (tomb.field == 16 && tomb.wire == 2) threads.add(tomb.sub());
                else if (tomb.field == 10 && tomb.wire == 2) {
                    // The nested message supplies the signal number, its text, code, code name and
                    // fault address; fault stays -1 when absent, and the summary then omits it.
                    Proto info = tomb.sub();
                    while (info.more()) {
                        info.next();
                        if (info.field == 1 && info.wire == 0) signal = info.varint();
                        else if (info.field == 2 && info.wire == 2) message = info.string();
                        else if (info.field == 3 && info.wire == 0) code = (int) info.varint();
                        else if (info.field == 4 && info.wire == 2) codeName = info.string();
                        else if (info.field == 9 && info.wire == 0) fault = info.varint();
                        else info.skip();
                    }
                } else tomb.skip();
            }
            StringBuilder head = new StringBuilder();
            if (!abort.isEmpty()) head.append("Abort message: '").append(abort).append("'\n");
            StringBuilder bt = new StringBuilder();
            for (Proto thread : threads) {
                long id = -1;
                Proto list = null;
                while (thread.more()) {
                    thread.next();
                    if (thread.field == 1 && thread.wire == 0) id = thread.varint();
                    else if (thread.field == 2 && thread.wire == 2) list = thread.sub();
                    else thread.skip();
                }
                if (id != tid || list == null) continue;
                int frame = 0;
                while (list.more()) {
                    list.next();
                    // Frames past the 40th fall through to skip, so long stacks are cut at 40
                    // lines.
                    if (list.field == 2 && list.wire == 2) tname = list.string();
                    else if (list.field == 4 && list.wire == 2 && frame < 40) {
                        Proto entry = list.sub();
                        String library = "", symbol = "", buildId = "";
                        long pc = 0, offset = 0;
                        while (entry.more()) {
                            entry.next();
                            if (entry.field == 1 && entry.wire == 0) pc = entry.varint();
                            else if (entry.field == 4 && entry.wire == 2) library = entry.string();
                            else if (entry.field == 5 && entry.wire == 0) offset = entry.varint();
                            else if (entry.field == 6 && entry.wire == 2) symbol = entry.string();
                            else if (entry.field == 8 && entry.wire == 2) buildId = entry.string();
                            else entry.skip();
                        }
                        // The first frame whose symbol ends in libgame.so supplies the build id
                        // shown in the header.
                        if (build.isEmpty() && symbol.endsWith("libgame.so")) build = buildId;
                        // One line per frame: frame 3 at pc 0x1a2b in library L at offset 16
                        // prints "    #03 pc 0000000000001a2b  symbol (L+16)".
                        bt.append(String.format("    #%02d pc %016x  %s%s\n",
                                frame++, pc, symbol, library.isEmpty() ? "" : " (" + library + "+" + offset + ")"));
                    } else list.skip();
                }
            }
            if (!build.isEmpty()) head.append("Build id: libgame.so ").append(build).append('\n');
            if (bt.length() > 0) head.append("backtrace:\n").append(bt);
            return new String[]{String.format(
                    "Fatal signal %d (%s), code %d (%s)%s in tid %d (%s)", signal, message, code, codeName,
                    fault >= 0 ? String.format(", fault addr 0x%x", fault) : "", tid, tname), head.toString()};
        } catch (Throwable bug) {
            return new String[]{"Native crash: " + text, ""};
        }
    }
}
