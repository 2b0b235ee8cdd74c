/**
 * HRESULT-style codes kept as sign-extended longs, so each one equals its 32-bit int value widened
 * to long.
 */
class TCERRORCODES
{
    public static final long S_OK = 0L;
    public static final long E_FAIL = -2147467259L;          // 0x80004005
    public static final long E_UNEXPECTED = -2147418113L;    // 0x8000FFFF
    public static final long E_INVALIDARG = -2147024809L;    // 0x80070057
    public static final long E_ACCESSDENIED = -2147024891L;  // 0x80070005, bad logon
    public static final long E_NOTFOUND = -2147024894L;      // 0x80070002, no such entry or task
}
