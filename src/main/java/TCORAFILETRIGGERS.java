import java.io.Serializable;
import java.util.Date;

/* A trigger that the agent created, as oratriggers.dat keeps it. */
class TCORAFILETRIGGERS implements Serializable
{
    /**
     * Fixed so that objects already written to oratriggers.dat still deserialize after compatible
     * class changes.
     */
    private static final long serialVersionUID = 1L;

    public String HOST;
    public int PORT;
    public String SID;
    public String USER;
    public String PASS;
    public String CONNECTAS;
    public String TRIGGER;
    public long CRC1;
    public long CRC2;
    public Date TIMESTAMP;
}
