/*
 * Host stand-in: a database route. Every route reaches the one stand-in H2 database.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
