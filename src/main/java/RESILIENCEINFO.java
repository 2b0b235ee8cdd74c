/**
 * Master and slave server names plus flags, filled by TCGetResilienceInfoReplyPacket.parse.
 */
class RESILIENCEINFO
{
    public String strMasterSvr;
    public String strSlaveSvr;
    public int Flags;
}
