/**
 * Thrown when a required argument, such as a chunk tag, is null.
 */
class TCNullParameterException extends Exception
{
    TCNullParameterException()
    {
        super("TCNullParameterException");
    }
}
