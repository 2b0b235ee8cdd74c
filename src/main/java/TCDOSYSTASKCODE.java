/**
 * System task ids for TCDoSysTaskPacket; only SYSTASK_GETOEMINFO, value 1, is defined.
 */
class TCDOSYSTASKCODE
{
    public static final int SYSTASK_GETOEMINFO = 1;
}
