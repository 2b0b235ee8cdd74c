/**
 * Builds a software version request as one buffer: the 14-byte header set up by initializeMain
 * with command 0x0300, then the entry ID bytes and four 16-bit values in the order magic, major,
 * minor, revision.
 */
class TCSoftwareVersionPacket extends TCPacket
{
    /**
     * Payload size in bytes, so the buffer is 14 plus 32; the ID bytes and 8 bytes of version
     * values must fit inside it.
     */
    private int m_length = 0x0020;
    private static final int m_command = 0x0300;

    private void initialize(TCIWENTRYID ieid, int magic, int majorVersion, int minorVersion, int revision) throws TCUnexpectedException, TCBufferTooSmallException
    {
        // 14-byte header followed by the payload
        m_header = new byte[14 + m_length];
        initializeMain(m_command);
        // Payload writing starts right after the 14-byte header.
        int counter = 14;
        TCUtils.copy(m_header, ieid.getBytes(), 0, counter, ieid.getBytes().length);
        counter += ieid.getBytes().length;
        
        byte[] magicBuffer = TCUtils.int162bytes(magic);
        byte[] majorVersionBuffer = TCUtils.int162bytes(majorVersion);
        byte[] minorVersionBuffer = TCUtils.int162bytes(minorVersion);
        byte[] revisionBuffer = TCUtils.int162bytes(revision);
        
        TCUtils.copy(m_header, magicBuffer, 0, counter, magicBuffer.length);
        counter += magicBuffer.length;
        TCUtils.copy(m_header, majorVersionBuffer, 0, counter, majorVersionBuffer.length);
        counter += majorVersionBuffer.length;
        TCUtils.copy(m_header, minorVersionBuffer, 0, counter, minorVersionBuffer.length);
        counter += minorVersionBuffer.length;
        TCUtils.copy(m_header, revisionBuffer, 0, counter, revisionBuffer.length);
    }

    public TCSoftwareVersionPacket(TCIWENTRYID ieid, int magic, int majorVersion, int minorVersion, int revision) throws TCUnexpectedException, TCBufferTooSmallException
    {
        initialize(ieid, magic, majorVersion, minorVersion, revision);
    }
}
