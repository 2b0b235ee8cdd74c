/**
 * One TLV chunk, a tag and its value bytes, as TCData keeps it.
 */
class TCChunk
{
    public final String m_tag;
    public final byte[] m_data;

    TCChunk(String tag, byte[] data)
    {
        m_tag = tag;
        m_data = data;
    }
}
