/**
 * Reply to the software version request; its command ID 0x0300 matches the request's, and
 * TCSocket.receivePacket checks it against the received header.
 */
class TCSoftwareVersionReplyPacket extends TCReplyPacket
{
    private static final int m_command = 0x0300;

    @Override
    public int getCommandID()
    {
    	return m_command;
    }
}
