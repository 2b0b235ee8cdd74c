/**
 * Reply to command 0x0201; its parse reads back one entry id, which getEntryID then returns.
 */
class TCCreateEntryReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0201;
    private TCIWENTRYID m_entryID;

    @Override
    public int getCommandID()
    {
        return m_command;
    }

    @Override
    protected void parse() throws TCInvalidPacketException
    {
        m_entryID = readEntryID();
    }

    public TCIWENTRYID getEntryID()
    {
        return m_entryID;
    }
}
