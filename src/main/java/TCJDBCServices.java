/*
 * Wraps one Oracle thin JDBC connection: init opens it, the other calls run DDL, commit, roll back
 * and look up triggers on it, and disconnect closes it. Every failure records itself in TCError's
 * static fields and returns E_FAIL. Successes leave TCError untouched, so it holds the last
 * failure rather than the current state. Calls other than init and disconnect need a successful
 * init first.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;

/* One connection to an Oracle database; each failure returns E_FAIL and is kept in TCError. */
class TCJDBCServices
{
    /**
     * State recorded when a statement runs but leaves an SQLWarning.
     */
    static final String WARNING_STATE = "17110";

    private Connection m_connection = null;
    private String m_connectionString = "";

    public long init(String host, int port, String sid, String user, String password, String connectAs)
    {
        // Closes any earlier connection so that a repeated init does not leave one open.
        disconnect();
        // Kept for messages; it holds the user, host, port and SID but not the password.
        m_connectionString = user + "@" + host + ":" + port + ":" + sid;
        Properties props = new Properties();
        props.put("user", user);
        props.put("password", password);
        if (connectAs != null && connectAs.length() > 0)
            props.put("internal_logon", connectAs);
        try
        {
            m_connection = DriverManager.getConnection("jdbc:oracle:thin:@" + host + ":" + port + ":" + sid, props);
            return TCERRORCODES.S_OK;
        }
        catch (SQLException e)
        {
            return fail(e);
        }
    }

    public String connectionString()
    {
        return m_connectionString;
    }

    public long executeDDL(String statement)
    {
        try (Statement st = m_connection.createStatement())
        {
            st.execute(statement);
            SQLWarning warning = st.getWarnings();
            if (warning != null)
                return fail(WARNING_STATE, warning.getMessage());
            return TCERRORCODES.S_OK;
        }
        catch (SQLException e)
        {
            return fail(e);
        }
    }

    public long dropTrigger(String ownerDotName)
    {
        return executeDDL("DROP TRIGGER " + ownerDotName);
    }

    public long commit()
    {
        try
        {
            m_connection.commit();
            return TCERRORCODES.S_OK;
        }
        catch (SQLException e)
        {
            return fail(e);
        }
    }

    public long rollback()
    {
        try
        {
            m_connection.rollback();
            return TCERRORCODES.S_OK;
        }
        catch (SQLException e)
        {
            return fail(e);
        }
    }

    public void disconnect()
    {
        if (m_connection == null)
            return;
        try
        {
            m_connection.close();
        }
        catch (SQLException e)
        {
        }
        m_connection = null;
    }

    public String getTriggerCode(String triggerName)
    {
        // USER_TRIGGERS lists only the connected user's triggers.
        try (PreparedStatement ps = m_connection.prepareStatement("SELECT TRIGGER_BODY FROM USER_TRIGGERS WHERE TRIGGER_NAME = ?"))
        {
            ps.setString(1, triggerName);
            try (ResultSet rs = ps.executeQuery())
            {
                // Null is returned both when no row matches and on failure.
                return rs.next() ? rs.getString(1) : null;
            }
        }
        catch (SQLException e)
        {
            fail(e);
            return null;
        }
    }

    public boolean triggerExists(String triggerName, String owner)
    {
        try (PreparedStatement ps = m_connection.prepareStatement("SELECT COUNT(*) FROM ALL_TRIGGERS WHERE OWNER = ? AND TRIGGER_NAME = ?"))
        {
            // Upper-cased because Oracle keeps unquoted names in upper case in its dictionary
            // views.
            ps.setString(1, owner.toUpperCase());
            ps.setString(2, triggerName.toUpperCase());
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
        catch (SQLException e)
        {
            fail(e);
            return false;
        }
    }

    private long fail(SQLException e)
    {
        // The SQLState is preferred; without one, the vendor error code is stored as text.
        return fail(e.getSQLState() != null ? e.getSQLState() : Integer.toString(e.getErrorCode()), e.getMessage());
    }

    private long fail(String sqlState, String message)
    {
        TCError.m_hResult = TCERRORCODES.E_FAIL;
        TCError.m_sqlState = sqlState;
        TCError.m_errorMsg = message == null ? "" : message;
        return TCError.m_hResult;
    }
}
