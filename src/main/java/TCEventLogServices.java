/*
 * Appends agent events to a log file in the working folder, each line stamped with the local time;
 * init only checks that the file can be opened for appending. Entries not marked always are
 * written once, keyed on their full text, until clearList empties the remembered set.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/* The agent's event log, TCOraAgent.log in the working folder. */
class TCEventLogServices
{
    public static final String LOG_FILE = "TCOraAgent.log";
    private final Set<String> m_logged = new HashSet<String>();

    public long init(TCAgentOraConfig config)
    {
        try
        {
            new FileWriter(LOG_FILE, true).close();
        }
        catch (IOException e)
        {
            return 134225935L;
        }
        return TCERRORCODES.S_OK;
    }

    /* an entry with always == false is written once until clearList() */
    public synchronized void createLogEntry(String source, TCEVENTLOGTYPE type, String text, long hResult, boolean always)
    {
        String entry = type + " " + source + ": " + text + " (hResult = " + hResult + ")";
        // The key holds the type, source, text and hResult but not the time, so the same message
        // with another hResult is logged again.
        if (!always && !m_logged.add(entry))
            return;
        if (TCOraAgent.m_debug)
            TCSynchronizedOutput.display(entry);
        try
        {
            FileWriter writer = new FileWriter(LOG_FILE, true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + entry + System.lineSeparator());
            writer.close();
        }
        catch (IOException e)
        {
            TCSynchronizedOutput.display("Cannot write " + LOG_FILE + ": " + e.getMessage());
        }
    }

    public synchronized void clearList()
    {
        m_logged.clear();
    }
}
