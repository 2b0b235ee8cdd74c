/*
 * Holds a system task's raw payload bytes and decodes zero-terminated UTF-8 text from such bytes.
 */
import java.nio.charset.StandardCharsets;

class SYSTASKPARAMS
{
    public byte[] Param6 = new byte[0];

    public static String byteArray2String(byte[] data)
    {
        int length = 0;
        while (length < data.length && data[length] != 0)
            length++;
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }
}
