/**
 * Keeps a GUID as both bytes and text. From text it strips braces and hyphens, decodes the hex and
 * keeps the text exactly as given. From bytes it formats the hex as 8-4-4-rest digits inside
 * braces. Equality and hash use only the bytes, and copies are made on the way in and out.
 */
class TCGUID
{
    private final byte[] m_bytes;
    private final String m_text;

    /* guid as "{8-4-4-16}" hex text; the name only documents it */
    TCGUID(String guid, String name)
    {
        m_text = guid;
        m_bytes = TCUtils.hex2bytes(guid.replaceAll("[{}-]", ""));
    }

    TCGUID(byte[] bytes)
    {
        m_bytes = bytes.clone();
        String hex = TCdebug.hexString(bytes, false);
        m_text = "{" + hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16) + "}";
    }

    public byte[] getBytes()
    {
        return m_bytes.clone();
    }

    public boolean equals(Object other)
    {
        return other instanceof TCGUID && TCUtils.compare(m_bytes, ((TCGUID) other).m_bytes) == 0;
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(m_bytes);
    }

    public String toString()
    {
        return m_text;
    }
}
