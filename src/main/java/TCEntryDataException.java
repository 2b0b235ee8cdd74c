/**
 * Thrown when entry bytes or chunk data have the wrong size or layout.
 */
class TCEntryDataException extends Exception
{
    TCEntryDataException()
    {
        super("TCEntryDataException");
    }
}
