package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the platform's join builder: on() pairs are ANDed; select() takes "name" or
 * "name as alias"; finish() runs the join in memory (LEFT keeps every left row, with nulls on
 * the right when nothing matches).
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;
    private String[] bothFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.bothFields = fields;
        return this;
    }

    public DataSet finish() {
        List<String> names = new ArrayList<>();
        List<int[]> picks = new ArrayList<>(); // {side 0/1, index}
        if (bothFields != null) {
            for (String f : bothFields) {
                String[] na = nameAlias(f);
                int i = left.indexOf(na[0]);
                int side = 0;
                if (i < 0) {
                    i = right.indexOf(na[0]);
                    side = 1;
                }
                check(i, na[0]);
                names.add(na[1]);
                picks.add(new int[]{side, i});
            }
        } else if (leftFields == null) {
            addAll(left, 0, names, picks);
            addAll(right, 1, names, picks);
        } else {
            for (String f : leftFields) {
                String[] na = nameAlias(f);
                int i = left.indexOf(na[0]);
                check(i, na[0]);
                names.add(na[1]);
                picks.add(new int[]{0, i});
            }
            for (String f : rightFields) {
                String[] na = nameAlias(f);
                int i = right.indexOf(na[0]);
                check(i, na[0]);
                names.add(na[1]);
                picks.add(new int[]{1, i});
            }
        }
        int[][] keys = new int[on.size()][2];
        for (int k = 0; k < on.size(); k++) {
            keys[k][0] = left.indexOf(on.get(k)[0]);
            keys[k][1] = right.indexOf(on.get(k)[1]);
            check(keys[k][0], on.get(k)[0]);
            check(keys[k][1], on.get(k)[1]);
        }
        List<Object[]> rightRows = new ArrayList<>(right.remaining());
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.remaining()) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                if (matches(l, r, keys)) {
                    matched = true;
                    out.add(pick(l, r, picks));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                out.add(pick(l, null, picks));
            }
        }
        left.close();
        right.close();
        return new DataSet(names, out);
    }

    private static boolean matches(Object[] l, Object[] r, int[][] keys) {
        for (int[] k : keys) {
            Object a = DataSet.joinKey(l[k[0]]);
            if (a == null || !Objects.equals(a, DataSet.joinKey(r[k[1]]))) {
                return false;
            }
        }
        return true;
    }

    private static Object[] pick(Object[] l, Object[] r, List<int[]> picks) {
        Object[] v = new Object[picks.size()];
        for (int i = 0; i < v.length; i++) {
            int[] p = picks.get(i);
            v[i] = p[0] == 0 ? l[p[1]] : (r == null ? null : r[p[1]]);
        }
        return v;
    }

    private static void addAll(DataSet ds, int side, List<String> names, List<int[]> picks) {
        List<String> fields = ds.getFieldNames();
        for (int i = 0; i < fields.size(); i++) {
            names.add(fields.get(i));
            picks.add(new int[]{side, i});
        }
    }

    private static String[] nameAlias(String f) {
        String[] parts = f.trim().split("(?i)\\s+as\\s+");
        return parts.length == 2 ? new String[]{parts[0].trim(), parts[1].trim()}
                : new String[]{parts[0].trim(), parts[0].trim()};
    }

    private void check(int i, String name) {
        if (i < 0) {
            throw new IllegalArgumentException("join: no field '" + name + "' in "
                    + left.getFieldNames() + " / " + right.getFieldNames() + " " + Arrays.toString(new Object[0]));
        }
    }
}
