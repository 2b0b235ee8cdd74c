/* Handle of a TaskCentre logon or entry; an entry id is one. */
class ETASKHANDLE
{
}
