/**
 * Request 0x0101, sending the user name and password as strings, then the client build number.
 */
class TCLogonNamed2Packet extends TCPacket
{
    private static final int m_command = 0x0101;

    public TCLogonNamed2Packet(String user, String password, int build) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, TCUtils.string2bytes(user), TCUtils.string2bytes(password), TCUtils.int2bytes(build));
    }
}
