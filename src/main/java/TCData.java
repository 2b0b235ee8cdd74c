/*
 * Builds and parses a tag-length-value block. Callers add chunks in order, getBytes writes them
 * behind a total byte count, and attach rebuilds the list from a body that lacks that count.
 * Lookups return the first chunk whose tag matches, so when a tag is added twice the later value
 * is never found. The typed getters throw TCChunkNOTFoundException where a chunk is required.
 */
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/* TLV data: int32 byte count + chunks, each chunk = 4 ASCII tag bytes + int32 length + value. */
class TCData
{
    private Vector<TCChunk> m_chunks = new Vector<TCChunk>();

    public void AddChunk(String tag, byte[] value)
    {
        m_chunks.add(new TCChunk(tag, value));
    }

    public void AddChunk(String tag, String value)
    {
        AddChunk(tag, value.getBytes(StandardCharsets.UTF_8));
    }

    public void AddChunk(String tag, int value)
    {
        AddChunk(tag, TCUtils.int2bytes(value));
    }

    public void AddChunk(String tag, long value)
    {
        AddChunk(tag, TCUtils.long2bytes(value));
    }

    public TCChunk ChunkExists(String tag)
    {
        for (TCChunk chunk : m_chunks)
            if (chunk.m_tag.equals(tag))
                return chunk;
        return null;
    }

    /* null when the tag is missing */
    public byte[] getChunk(String tag) throws TCNullParameterException
    {
        if (tag == null)
            throw new TCNullParameterException();
        TCChunk chunk = ChunkExists(tag);
        return chunk == null ? null : chunk.m_data;
    }

    private byte[] getExistingChunk(String tag) throws TCChunkNOTFoundException, TCNullParameterException
    {
        byte[] value = getChunk(tag);
        if (value == null)
            throw new TCChunkNOTFoundException();
        return value;
    }

    public String getTextChunk(String tag) throws TCChunkNOTFoundException, TCNullParameterException
    {
        return new String(getExistingChunk(tag), StandardCharsets.UTF_8);
    }

    public long getLongChunk(String tag) throws TCChunkNOTFoundException, TCNullParameterException
    {
        byte[] value = getExistingChunk(tag);
        // The width decides the type: an 8-byte value is read as a long, and any other width as an
        // int.
        return value.length == 8 ? TCUtils.bytes2long(value, 0) : TCUtils.bytes2int(value, 0);
    }

    public int getIntChunk(String tag) throws TCChunkNOTFoundException, TCNullParameterException
    {
        // Narrowing cast, so an 8-byte value outside the int range loses its high bits.
        return (int) getLongChunk(tag);
    }

    public byte[] getBytes()
    {
        byte[] body = new byte[0];
        for (TCChunk chunk : m_chunks)
            body = TCUtils.concat(body, chunk.m_tag.getBytes(StandardCharsets.US_ASCII), TCUtils.int2bytes(chunk.m_data.length), chunk.m_data);
        return TCUtils.concat(TCUtils.int2bytes(body.length), body);
    }

    /* chunks as getBytes gives them, without the leading byte count */
    public void attach(byte[] body) throws TCEntryDataException
    {
        Vector<TCChunk> chunks = new Vector<TCChunk>();
        int pos = 0;
        while (pos < body.length)
        {
            // A full 8-byte header, 4 tag bytes and 4 length bytes, must be present before the
            // length is read.
            if (pos + 8 > body.length)
                throw new TCEntryDataException();
            int length = TCUtils.bytes2int(body, pos + 4);
            if (length < 0 || pos + 8 + length > body.length)
                throw new TCEntryDataException();
            // The tag is always taken as exactly four bytes, so tags must be four ASCII characters
            // for getBytes and attach to agree.
            chunks.add(new TCChunk(new String(body, pos, 4, StandardCharsets.US_ASCII), java.util.Arrays.copyOfRange(body, pos + 8, pos + 8 + length)));
            pos += 8 + length;
        }
        // The list is replaced only after the whole body parses, so a malformed body leaves the
        // old chunks in place.
        m_chunks = chunks;
    }
}
