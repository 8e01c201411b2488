package kd.bos.db;

/**
 * Stand-in for the platform's database route. Every route of the stand-in points at the one
 * in-memory H2 database (see {@link DB}).
 */
public class DBRoute {
    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
    public static final DBRoute meta = new DBRoute();
    public static final DBRoute permission = new DBRoute();
    public static final DBRoute log = new DBRoute();

    private DBRoute() {
    }
}
