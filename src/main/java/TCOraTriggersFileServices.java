/*
 * Both methods return a status code and keep m_vecTriggers in step with the file. getTriggers
 * replaces the field with the list read, or with null after a failed read. putTriggers sets it
 * only once the list is fully written and the stream closed, so a failed save leaves the previous
 * list in place.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/* Keeps oratriggers.dat, the Java-serialized Vector of TCORAFILETRIGGERS, in the working folder. */
class TCOraTriggersFileServices
{
    public static final String FILE_NAME = "oratriggers.dat";
    public Vector m_vecTriggers;

    /* a missing file is an empty list */
    public long getTriggers()
    {
        if (!new File(FILE_NAME).isFile())
        {
            m_vecTriggers = new Vector();
            return TCERRORCODES.S_OK;
        }
        try
        {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(FILE_NAME));
            try
            {
                m_vecTriggers = (Vector) in.readObject();
            }
            finally
            {
                // Closing in finally releases the file even when readObject throws; the outer
                // catch still receives that exception.
                in.close();
            }
        }
        catch (Exception e)
        {
            m_vecTriggers = null;
            // Any failure ends up here, including a stream that cannot be read and content that is
            // not a Vector.
            return 134225935L;
        }
        return TCERRORCODES.S_OK;
    }

    public long putTriggers(Vector triggers)
    {
        try
        {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(FILE_NAME));
            try
            {
                out.writeObject(triggers);
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            return 134225935L;
        }
        // Reached only after writeObject and close both succeeded.
        m_vecTriggers = triggers;
        return TCERRORCODES.S_OK;
    }
}
