/**
 * Builds command 0x0301: the task entry ID bytes, the trigger entry ID bytes and the serialized
 * variables, concatenated in that order.
 */
class TCQueueTaskPacket extends TCPacket
{
    private static final int m_command = 0x0301;

    public TCQueueTaskPacket(TCIWENTRYID taskEid, TCIWENTRYID triggerEid, TCVariables vars) throws TCUnexpectedException, TCBufferTooSmallException
    {
        build(m_command, taskEid.getBytes(), triggerEid.getBytes(), vars.getBytes());
    }
}
