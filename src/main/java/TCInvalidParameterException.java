/**
 * Thrown by TCEVENTCONFIG when it is given a null TCData.
 */
class TCInvalidParameterException extends Exception
{
    TCInvalidParameterException()
    {
        super("TCInvalidParameterException");
    }
}
