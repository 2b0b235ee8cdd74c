/**
 * Store type, sent as an int32 in requests; STYP_CONFIG is 1.
 */
enum TCSTORETYPE
{
    STYP_CONFIG(1);

    private final int m_internal;

    TCSTORETYPE(int value)
    {
        m_internal = value;
    }

    public int toInt()
    {
        return m_internal;
    }
}
