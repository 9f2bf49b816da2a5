package fm.icelink;

/**
 * Which way media flows on a stream.
 */
public enum Direction
{
    SendReceive,
    SendOnly,
    ReceiveOnly,
    Inactive
}
