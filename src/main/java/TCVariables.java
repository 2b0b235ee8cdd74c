/*
 * Keeps variables in first-insertion order and serializes them for a task. Repeated names merge:
 * their bytes are appended in arrival order, and the type is replaced by that of the latest part.
 * Two maps share the same keys, m_types holding the type and m_values the accumulated bytes.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/* Task variables: count x (name, int32 type, int32 length, bytes); type 0 = text (UTF-8), 1 | opt << 16 = binary. */
class TCVariables
{
    public static final int VT_TEXT = 0;
    public static final int VT_BINARY = 1;

    private final Map<String, Integer> m_types = new LinkedHashMap<String, Integer>();
    private final Map<String, ByteArrayOutputStream> m_values = new LinkedHashMap<String, ByteArrayOutputStream>();

    /* further parts of one name append to its value */
    private void append(String name, int type, byte[] data)
    {
        if (!m_values.containsKey(name))
            m_values.put(name, new ByteArrayOutputStream());
        m_types.put(name, type);
        m_values.get(name).write(data, 0, data.length);
    }

    public void addText(String name, String text)
    {
        append(name, VT_TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    public void addBinary(String name, int opt, byte[] data)
    {
        // opt goes into the upper 16 bits, so opt 3 gives 1 | 3 << 16 = 196609.
        append(name, VT_BINARY | opt << 16, data);
    }

    public int size()
    {
        return m_values.size();
    }

    public void clear()
    {
        m_types.clear();
        m_values.clear();
    }

    public byte[] getBytes()
    {
        // CUSTOMER added as "ABC" and then "D" serializes once, as type 0 with length 4 and bytes
        // ABCD.
        byte[] result = TCUtils.int2bytes(m_values.size());
        for (Map.Entry<String, ByteArrayOutputStream> variable : m_values.entrySet())
        {
            byte[] data = variable.getValue().toByteArray();
            result = TCUtils.concat(result, TCUtils.string2bytes(variable.getKey()), TCUtils.int2bytes(m_types.get(variable.getKey())),
                    TCUtils.int2bytes(data.length), data);
        }
        return result;
    }
}
