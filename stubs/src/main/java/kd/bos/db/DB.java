// Stand-in for the host platform (not the real kd.bos API): runs SQL on an in-memory H2 database whose platform tables
// are created and filled by classpath stub-db.sql on first use; hands out global long ids.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

public class DB {

    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);

    private static Connection connection;

    private DB() {
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static synchronized <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Statement statement = connection().createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed on route " + route + ": " + sql, e);
        }
    }

    private static Connection connection() throws Exception {
        if (connection == null) {
            Connection conn = DriverManager.getConnection("jdbc:h2:mem:kdstub;DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("stub-db.sql");
                 Statement statement = conn.createStatement()) {
                for (String part : IOUtils.toString(in, StandardCharsets.UTF_8).split(";")) {
                    if (!part.trim().isEmpty()) {
                        statement.execute(part);
                    }
                }
            }
            connection = conn;
        }
        return connection;
    }
}
