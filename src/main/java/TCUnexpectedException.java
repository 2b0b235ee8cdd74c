/**
 * Checked exception whose message is always its own class name.
 */
class TCUnexpectedException extends Exception
{
    TCUnexpectedException()
    {
        super("TCUnexpectedException");
    }
}
