/**
 * Formats bytes as uppercase two-digit hex, optionally space-separated, with null shown as "null";
 * hexString2String prints the spaced form through the synchronized console.
 */
class TCdebug
{
    public static String hexString(byte[] data, boolean spaced)
    {
        if (data == null)
            return "null";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            if (spaced && i > 0)
                sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    public static void hexString2String(byte[] data)
    {
        TCSynchronizedOutput.display(hexString(data, true));
    }
}
