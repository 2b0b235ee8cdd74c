/**
 * Wraps the int entry-type codes used in packets and entry ids; there is no equals, so compare
 * toInt() values, because TCIWENTRYID.getEntryType returns new instances.
 */
class TCENTRYTYPE
{
    public static final TCENTRYTYPE ET_TASK = new TCENTRYTYPE(0x0001);
    public static final TCENTRYTYPE ET_TRIGGERENTRY = new TCENTRYTYPE(0x0010);
    public static final TCENTRYTYPE ET_APDROOT = new TCENTRYTYPE(0x0020);
    public static final TCENTRYTYPE ET_ACTIONPROVDATA = new TCENTRYTYPE(0x0021);

    public final int m_internal;

    TCENTRYTYPE(int value)
    {
        m_internal = value;
    }

    public int toInt()
    {
        return m_internal;
    }
}
