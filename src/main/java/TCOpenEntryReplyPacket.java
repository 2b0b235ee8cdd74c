/**
 * Reply to 0x0203; parse reads the parent entry id and then the entry's TCData block, which
 * getParentEntryID and getData return.
 */
class TCOpenEntryReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0203;
    private TCIWENTRYID m_parentEntryID;
    private TCData m_data;

    @Override
    public int getCommandID()
    {
        return m_command;
    }

    @Override
    protected void parse() throws TCInvalidPacketException
    {
        m_parentEntryID = readEntryID();
        m_data = readData();
    }

    public TCIWENTRYID getParentEntryID()
    {
        return m_parentEntryID;
    }

    public TCData getData()
    {
        return m_data;
    }
}
