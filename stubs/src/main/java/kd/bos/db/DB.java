package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;

/**
 * Stand-in for the platform's database access. One H2 in-memory database serves every
 * {@link DBRoute}. On first use every class-path resource named schema.sql is run; test data and
 * the example's data file are loaded with {@link #runScript(String)}. The given SQL is run as
 * written; Boolean parameters are bound as the '1'/'0' flags the schema stores.
 */
public class DB {
    private static Connection connection;

    private DB() {
    }

    /** The shared connection; created, with every schema.sql run, on first use. */
    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(
                        "jdbc:h2:mem:security;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
                Enumeration<URL> schemas = DB.class.getClassLoader().getResources("schema.sql");
                List<URL> urls = Collections.list(schemas);
                for (URL url : urls) {
                    try (InputStream in = url.openStream()) {
                        runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("cannot open the stand-in database: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    /** Runs a script of ';'-separated statements (a schema or a data file). */
    public static synchronized void runScript(String script) {
        Connection conn = getConnection();
        for (String sql : splitStatements(script)) {
            try (Statement st = conn.createStatement()) {
                st.execute(sql);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
            }
        }
    }

    private static List<String> splitStatements(String script) {
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (String line : script.split("\n")) {
            String trimmed = line.trim();
            if (!quoted && (trimmed.startsWith("--") || trimmed.isEmpty())) {
                continue;
            }
            for (char c : line.toCharArray()) {
                if (c == '\'') {
                    quoted = !quoted;
                }
                if (c == ';' && !quoted) {
                    if (sb.toString().trim().length() > 0) {
                        list.add(sb.toString().trim());
                    }
                    sb.setLength(0);
                } else {
                    sb.append(c);
                }
            }
            sb.append('\n');
        }
        if (sb.toString().trim().length() > 0) {
            list.add(sb.toString().trim());
        }
        return list;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            List<String> names = new ArrayList<>(n);
            for (int i = 1; i <= n; i++) {
                names.add(md.getColumnLabel(i));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[n];
                for (int i = 1; i <= n; i++) {
                    values[i - 1] = normalize(rs.getObject(i));
                }
                rows.add(values);
            }
            return new DataSet(names, rows);
        } catch (SQLException e) {
            throw new KDSqlException(e, sql);
        }
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new KDSqlException(e, sql);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new KDSqlException(e, sql);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDSqlException(e, sql);
        }
    }

    public static String[] genStringIds(String tableName, int count) {
        return ID.genStringIds(count);
    }

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toDbValue(params[i]));
        }
    }

    /** Converts a Java value to what the schema stores: flags as '1'/'0', dates as timestamps. */
    public static Object toDbValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) value);
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    /** Converts a value read from H2 to the Java types the platform hands out. */
    public static Object normalize(Object value) {
        if (value instanceof java.sql.Clob) {
            try {
                java.sql.Clob clob = (java.sql.Clob) value;
                return clob.getSubString(1, (int) clob.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (value instanceof java.time.OffsetDateTime) {
            return Timestamp.valueOf(((java.time.OffsetDateTime) value).toLocalDateTime());
        }
        return value;
    }

    /** SQL failure of the stand-in database, unchecked as the platform's is. */
    public static class KDSqlException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public KDSqlException(SQLException cause, String sql) {
            super(cause.getMessage() + " [" + sql + "]", cause);
        }
    }
}
