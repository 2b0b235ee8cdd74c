/**
 * Reply to 0x0206; parse reads a context handle, the first entry id and that entry's TCData block,
 * in that order. The handle is the value that TCFindNextCTXPacket and TCCloseCTXPacket take.
 */
class TCFindFirstByParentCTXReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0206;
    private long m_contextHandle;
    private TCIWENTRYID m_entryID;
    private TCData m_data;

    @Override
    public int getCommandID()
    {
        return m_command;
    }

    @Override
    protected void parse() throws TCInvalidPacketException
    {
        m_contextHandle = readLong();
        m_entryID = readEntryID();
        m_data = readData();
    }

    public long getContextHandle()
    {
        return m_contextHandle;
    }

    public TCIWENTRYID getEntryID()
    {
        return m_entryID;
    }

    public TCData getData()
    {
        return m_data;
    }
}
