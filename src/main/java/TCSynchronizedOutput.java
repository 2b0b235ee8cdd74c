/**
 * Prints a line to standard output, one caller at a time across all threads.
 */
class TCSynchronizedOutput
{
    public static synchronized void display(String text)
    {
        System.out.println(text);
    }
}
