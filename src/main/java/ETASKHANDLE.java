/* Handle of a TaskCentre session or entry; an entry id is one. */
class ETASKHANDLE
{
}
