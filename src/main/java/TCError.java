/* The last Oracle failure that TCJDBCServices met. */
class TCError
{
    /**
     * Static fields form one shared record, and each new failure overwrites the previous one.
     */
    public static long m_hResult = TCERRORCODES.S_OK;
    public static String m_sqlState = "";
    public static String m_errorMsg = "";
}
