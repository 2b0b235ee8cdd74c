/**
 * Declared by reply parse methods for a packet that cannot be read.
 */
class TCInvalidPacketException extends Exception
{
    TCInvalidPacketException()
    {
        super("TCInvalidPacketException");
    }
}
