package fm.icelink;

/**
 * Where an agent stands: checking pairs, connected (pairs nominated and DTLS done), or ended.
 */
enum ICEAgentState
{
    New,
    Checking,
    Connected,
    Failed,
    Closed
}
