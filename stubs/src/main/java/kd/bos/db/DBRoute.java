// Stand-in for the host platform (not the real kd.bos API): names a database route; every route reaches the one in-memory H2 database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    public static final DBRoute meta = new DBRoute("meta");

    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
