/*
 * Moves agent settings between a properties file and a TCAgentOraConfig: init names the file, read
 * fills the config and remembers the raw values it loaded, and write saves the config. write sets
 * the changed flag when any saved value differs from what read loaded. Blank properties become
 * null strings or numeric defaults. The remembered values and the flag are static, so every
 * instance shares them, and read must come before write for the comparison to mean anything.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/* Reads and writes oraconfig.cfg (java.util.Properties). */
class TCAgentOraConfigServices
{
    /**
     * Replaced only after read parses every property; before any read it is empty, so write counts
     * every non-empty value as a change.
     */
    private static Properties m_readValues = new Properties();
    private static boolean m_changed = false;
    private String m_fileName;

    public void init(String fileName)
    {
        m_fileName = fileName;
    }

    /* true once write has written other values than read found */
    public static boolean changed()
    {
        return m_changed;
    }

    private static String text(Properties p, String key)
    {
        // Missing and whitespace-only values both yield null.
        String value = p.getProperty(key, "").trim();
        return value.length() == 0 ? null : value;
    }

    private static int number(Properties p, String key, int defaultValue)
    {
        String value = text(p, key);
        // A blank value gives the default; a non-numeric one throws NumberFormatException out of
        // read.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long read(TCAgentOraConfig config) throws IOException, TCNullParameterException, TCEntryDataException
    {
        // A missing file returns this fixed code and leaves config untouched.
        if (!new File(m_fileName).isFile())
            return 134225935L;
        Properties p = new Properties();
        InputStream in = new FileInputStream(m_fileName);
        try
        {
            p.load(in);
        }
        finally
        {
            in.close();
        }
        config.m_tcServer = text(p, "TCServer");
        config.m_tcPort = number(p, "TCPort", 4222);
        config.m_MasterSvr = text(p, "MasterServer");
        config.m_SlaveSvr = text(p, "SlaveServer");
        config.m_ResilienceOn = number(p, "ResilienceOn", 0);
        config.m_agentName = text(p, "AgentName");
        config.m_agentPass = text(p, "AgentPassword");
        config.m_eidAgent = new TCIWENTRYID();
        // The hex must decode to exactly 24 bytes, or attach throws TCEntryDataException; without
        // the property the id stays blank.
        if (text(p, "AgentEntryID") != null)
            config.m_eidAgent.attach(TCUtils.hex2bytes(text(p, "AgentEntryID")));
        config.m_agentPort = number(p, "AgentPort", 4223);
        config.m_pollingInterval = number(p, "PollingInterval", 5000);
        config.m_useQueuing = number(p, "UseQueuing", 0);
        config.m_queueFolder = text(p, "QueueFolder");
        // Unlike the other text fields, a blank AgentFolder stays an empty string rather than
        // null.
        config.m_agentFolder = p.getProperty("AgentFolder", "").trim();
        m_readValues = p;
        return TCERRORCODES.S_OK;
    }

    private static void put(Properties p, String key, Object value)
    {
        p.setProperty(key, value == null ? "" : value.toString());
    }

    public long write(TCAgentOraConfig config) throws IOException
    {
        Properties p = new Properties();
        put(p, "TCServer", config.m_tcServer);
        put(p, "TCPort", config.m_tcPort);
        put(p, "MasterServer", config.m_MasterSvr);
        put(p, "SlaveServer", config.m_SlaveSvr);
        put(p, "ResilienceOn", config.m_ResilienceOn);
        put(p, "AgentName", config.m_agentName);
        put(p, "AgentPassword", config.m_agentPass);
        byte[] eid = config.m_eidAgent.getBytes();
        // An id of all zero bytes, as a never-attached TCIWENTRYID holds, is saved as an empty
        // value, so read leaves it blank again.
        put(p, "AgentEntryID", TCUtils.compare(eid, new byte[TCIWENTRYID.SIZE]) == 0 ? "" : TCdebug.hexString(eid, false));
        put(p, "AgentPort", config.m_agentPort);
        put(p, "PollingInterval", config.m_pollingInterval);
        put(p, "UseQueuing", config.m_useQueuing);
        put(p, "QueueFolder", config.m_queueFolder);
        put(p, "AgentFolder", config.m_agentFolder);
        for (String key : p.stringPropertyNames())
            if (!p.getProperty(key).equals(m_readValues.getProperty(key, "").trim()))
                m_changed = true;
        OutputStream out = new FileOutputStream(m_fileName);
        try
        {
            p.store(out, "TaskCentre Oracle Agent");
        }
        finally
        {
            out.close();
        }
        return TCERRORCODES.S_OK;
    }
}
