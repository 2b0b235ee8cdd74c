/**
 * Builds command 0x0102: the GUID bytes, then name and display name as length-prefixed UTF-8
 * strings, with null sent as empty.
 */
class TCRegisterAgentPacket extends TCPacket
{
    private static final int m_command = 0x0102;

    public TCRegisterAgentPacket(TCGUID guid, String name, String display) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, guid.getBytes(), TCUtils.string2bytes(name), TCUtils.string2bytes(display));
    }
}
