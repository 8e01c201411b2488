package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's id service: unique long ids from a process-wide counter, and
 * unique 12-character string ids derived from the same counter.
 */
public class ID {
    private static final AtomicLong SEQ = new AtomicLong(2_000_000_000_000_000L);

    private ID() {
    }

    public static long genLongId() {
        return SEQ.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        String s = Long.toString(genLongId(), 36).toUpperCase();
        return s.length() >= 12 ? s.substring(s.length() - 12) : ("000000000000" + s).substring(s.length());
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
