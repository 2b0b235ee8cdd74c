/**
 * Checked exception that packet constructors declare for a buffer that is too small.
 */
class TCBufferTooSmallException extends Exception
{
    TCBufferTooSmallException()
    {
        super("TCBufferTooSmallException");
    }
}
