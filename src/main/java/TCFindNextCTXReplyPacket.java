/**
 * Reply to 0x0207; parse reads the next entry id and then its TCData block, which the two getters
 * return.
 */
class TCFindNextCTXReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0207;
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
        m_entryID = readEntryID();
        m_data = readData();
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
