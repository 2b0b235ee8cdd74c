/* Stands in for the Oracle database and its thin JDBC driver: each database's objects are files
   <oraclestub.dir>/<HOST>_<PORT>_<SID>/<TYPE>.<OWNER>.<NAME> holding their DDL text. */
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers with DriverManager on class load and serves Oracle thin URLs from DDL text files
 * instead of a server, recognising only a few fixed statement shapes.
 */
public class OracleStubDriver implements Driver
{
    /**
     * Only host:port:SID URLs match; unlike the Oracle driver, service-name and TNS descriptor
     * URLs are refused.
     */
    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@([^:]+):(\\d+):([^:]+)");
    private static final String NAME = "(\"[^\"]+\"|[\\w$#]+)";
    /**
     * Unlike Oracle, only DIRECTORY, PACKAGE, PACKAGE BODY and TRIGGER can be created, and the
     * text is stored without being compiled, so errors in it go unreported.
     */
    private static final Pattern CREATE = Pattern.compile("(?is)\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?(DIRECTORY|PACKAGE\\s+BODY|PACKAGE|TRIGGER)\\s+(?:"
            + NAME + "\\s*\\.\\s*)?" + NAME + ".*");
    /**
     * Of ALTER TRIGGER only the COMPILE form is accepted; the ENABLE and DISABLE forms that Oracle
     * supports give ORA-00900 here.
     */
    private static final Pattern TRIGGER = Pattern.compile("(?is)\\s*(ALTER|DROP)\\s+TRIGGER\\s+(?:" + NAME + "\\s*\\.\\s*)?" + NAME + "(\\s+COMPILE)?\\s*;?\\s*");
    private static final Pattern COUNT = Pattern.compile("(?is)\\s*SELECT\\s+COUNT\\(\\*\\)\\s+FROM\\s+ALL_TRIGGERS\\s+WHERE\\s+OWNER\\s*=\\s*\\?\\s+AND\\s+TRIGGER_NAME\\s*=\\s*\\?\\s*");
    private static final Pattern BODY = Pattern.compile("(?is)\\s*SELECT\\s+TRIGGER_BODY\\s+FROM\\s+USER_TRIGGERS\\s+WHERE\\s+TRIGGER_NAME\\s*=\\s*\\?\\s*");
    private static final Pattern BLOCK = Pattern.compile("(?i)\\b(DECLARE|BEGIN)\\b");

    static
    {
        try
        {
            DriverManager.registerDriver(new OracleStubDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        Matcher m = URL.matcher(url);
        if (!m.matches())
            return null;
        String user = info.getProperty("user", "").toUpperCase();
        // Any non-empty user and password log on, where Oracle gives ORA-01017 for a wrong
        // password.
        if (user.isEmpty() || info.getProperty("password", "").isEmpty())
            throw ora(1017, "invalid username/password; logon denied");
        String dir = System.getProperty("oraclestub.dir", new File(System.getProperty("java.io.tmpdir"), "oraclestub").getPath());
        final Path db = Paths.get(dir, m.group(1) + "_" + m.group(2) + "_" + m.group(3));
        return proxy(Connection.class, (p, method, a) -> {
            switch (method.getName())
            {
                case "createStatement": return statement(db, user, null);
                case "prepareStatement": return statement(db, user, (String) a[0]);
                case "commit": case "rollback": return null;
            }
            return otherwise(p, method, a);
        });
    }

    public boolean acceptsURL(String url) { return URL.matcher(url).matches(); }
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    public int getMajorVersion() { return 1; }
    public int getMinorVersion() { return 0; }
    public boolean jdbcCompliant() { return false; }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }

    private static Statement statement(Path db, String user, String sql)
    {
        Map<Integer, String> params = new HashMap<Integer, String>();
        return proxy(sql == null ? Statement.class : PreparedStatement.class, (p, m, a) -> {
            switch (m.getName())
            {
                case "setString": params.put((Integer) a[0], (String) a[1]); return null;
                case "executeQuery": return query(db, user, a == null ? sql : (String) a[0], params);
                case "execute": case "executeUpdate":
                    execute(db, user, a == null ? sql : (String) a[0]);
                    return m.getReturnType() == boolean.class ? (Object) false : (Object) 0;
            }
            return otherwise(p, m, a);
        });
    }

    private static void execute(Path db, String user, String sql) throws SQLException, IOException
    {
        Matcher m = CREATE.matcher(sql);
        if (m.matches())
        {
            String type = m.group(2).toUpperCase().replaceAll("\\s+", "_");
            Path f = file(db, type, type.equals("DIRECTORY") ? "SYS" : owner(m.group(3), user), name(m.group(4)));
            if (m.group(1) == null && Files.exists(f))
                throw ora(955, "name is already used by an existing object");
            Files.createDirectories(db);
            Files.write(f, sql.getBytes(StandardCharsets.UTF_8));
            return;
        }
        m = TRIGGER.matcher(sql);
        boolean drop = m.matches() && m.group(1).equalsIgnoreCase("DROP");
        if (!m.matches() || drop != (m.group(4) == null))
            throw ora(900, "invalid SQL statement");
        Path f = file(db, "TRIGGER", owner(m.group(2), user), name(m.group(3)));
        if (!Files.exists(f))
            throw ora(4080, "trigger '" + name(m.group(3)) + "' does not exist");
        if (drop)
            Files.delete(f);
    }

    private static ResultSet query(Path db, String user, String sql, Map<Integer, String> params) throws SQLException, IOException
    {
        List<Object> rows = new ArrayList<Object>();
        if (COUNT.matcher(sql).matches())
            rows.add(Files.exists(file(db, "TRIGGER", params.get(1), params.get(2))) ? 1 : 0);
        else if (!BODY.matcher(sql).matches())
            throw ora(900, "invalid SQL statement");
        else if (Files.exists(file(db, "TRIGGER", user, params.get(1))))
        {
            String text = new String(Files.readAllBytes(file(db, "TRIGGER", user, params.get(1))), StandardCharsets.UTF_8);
            Matcher m = BLOCK.matcher(text);
            rows.add(m.find() ? text.substring(m.start()) : "");
        }
        int[] row = {-1};
        return proxy(ResultSet.class, (p, m, a) -> {
            switch (m.getName())
            {
                case "next": return ++row[0] < rows.size();
                case "getInt": return ((Integer) rows.get(row[0])).intValue();
                case "getString": return rows.get(row[0]).toString();
                case "wasNull": return false;
            }
            return otherwise(p, m, a);
        });
    }

    private static Object otherwise(Object p, Method m, Object[] a) throws SQLException
    {
        switch (m.getName())
        {
            case "close": case "setAutoCommit": case "clearWarnings": case "getWarnings": return null;
            // Stays false even after close, unlike real JDBC objects.
            case "isClosed": return false;
            case "equals": return p == a[0];
            case "hashCode": return System.identityHashCode(p);
            case "toString": return "OracleStub" + m.getDeclaringClass().getSimpleName();
        }
        throw new SQLFeatureNotSupportedException(m.getName());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<? extends T> c, InvocationHandler h)
    {
        return (T) Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(), new Class<?>[] { c }, (p, m, a) -> {
            try
            {
                return h.invoke(p, m, a);
            }
            catch (IOException e)
            {
                throw new SQLException("IO Error: " + e, "08006", 17002);
            }
        });
    }

    private static Path file(Path db, String type, String owner, String name)
    {
        return db.resolve(type + "." + owner + "." + name);
    }

    private static String owner(String owner, String user)
    {
        return owner == null ? user : name(owner);
    }

    private static String name(String name)
    {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
    }

    private static SQLException ora(int code, String text)
    {
        return new SQLException(String.format("ORA-%05d: %s", code, text), null, code);
    }
}
