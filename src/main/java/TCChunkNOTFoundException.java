/**
 * Thrown by TCData when a required chunk tag is absent.
 */
class TCChunkNOTFoundException extends Exception
{
    TCChunkNOTFoundException()
    {
        super("TCChunkNOTFoundException");
    }
}
