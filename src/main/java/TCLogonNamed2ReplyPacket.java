/**
 * Reply to 0x0101; parse reads the logged-on user's entry id and then the server's build number,
 * which the two getters return.
 */
class TCLogonNamed2ReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0101;
    private TCIWENTRYID m_userEntryID;
    private int m_serverBuild;

    @Override
    public int getCommandID()
    {
        return m_command;
    }

    @Override
    protected void parse() throws TCInvalidPacketException
    {
        m_userEntryID = readEntryID();
        m_serverBuild = readInt();
    }

    public TCIWENTRYID getUserEntryID()
    {
        return m_userEntryID;
    }

    public int getServerBuildNumber()
    {
        return m_serverBuild;
    }
}
