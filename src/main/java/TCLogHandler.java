/*
 * Appends timestamped lines to an installer log named by Init, which must run first; each entry
 * opens and closes the file.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/* The installer log, levels 0 error, 1 warning, 2 information. */
class TCLogHandler
{
    private static final String[] LEVELS = {"ERROR", "WARNING", "INFO"};
    private String m_fileName;

    public void Init(String fileName)
    {
        m_fileName = fileName;
    }

    public synchronized void CreateLogEntry(String source, int level, String text) throws IOException
    {
        FileWriter writer = new FileWriter(m_fileName, true);
        try
        {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " "
                    + LEVELS[level] + " " + source + ": " + text + System.lineSeparator());
        }
        finally
        {
            writer.close();
        }
    }

    public void CreateLogEntry(Exception e, int level) throws IOException
    {
        // The exception's class name becomes the source, and a null message is written as "null".
        CreateLogEntry(e.getClass().getName(), level, String.valueOf(e.getMessage()));
    }
}
