/* Chunk tags of the Oracle agent's entries. */
class TChunks
{
    /**
     * Every value is four ASCII characters, and no two of the nineteen are equal.
     */
    public static final String CT_NAME = "CTNM";
    public static final String ORATRIGCT_COMP = "COMP";
    public static final String ORATRIGCT_INST = "INST";
    public static final String ORATRIGCT_AEID = "AEID";
    public static final String ORATRIGCT_POLI = "POLI";
    public static final String ORATRIGCT_AGENTID = "AGID";
    public static final String ORATRIGCT_ONTHEPLANNER = "ONPL";
    public static final String ORATRIGCT_FREETYPEMODE = "FTMD";
    public static final String ORATRIGCT_TASKDISABLED = "DSBL";
    public static final String ORATRIGCT_ORAHOST = "HOST";
    public static final String ORATRIGCT_ORAPORT = "PORT";
    public static final String ORATRIGCT_SID = "OSID";
    public static final String ORATRIGCT_LOGINNAME = "USER";
    public static final String ORATRIGCT_PASSWORD = "PASS";
    public static final String ORATRIGCT_CONNECTAS = "CNAS";
    public static final String ORATRIGCT_TRIGGERNAME = "TRIG";
    public static final String ORATRIGCT_SCRIPT = "SCPT";
    public static final String ORATRIGCT_CRC1 = "CRC1";
    public static final String ORATRIGCT_CRC2 = "CRC2";
}
