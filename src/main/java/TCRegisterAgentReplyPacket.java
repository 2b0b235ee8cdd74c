/**
 * Reply to command 0x0102. parse reads an entry ID, then the username string, then the password
 * string, in that fixed order, and the getters return them unchanged, each null until parse has
 * run.
 */
class TCRegisterAgentReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0102;
    private TCIWENTRYID m_entryID;
    private String m_username;
    private String m_password;

    @Override
    public int getCommandID()
    {
        return m_command;
    }

    @Override
    protected void parse() throws TCInvalidPacketException
    {
        m_entryID = readEntryID();
        m_username = readString();
        m_password = readString();
    }

    public TCIWENTRYID getEntryID()
    {
        return m_entryID;
    }

    public String getUsernameStr()
    {
        return m_username;
    }

    public String getPasswordStr()
    {
        return m_password;
    }
}
