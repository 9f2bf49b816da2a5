package fm.icelink;

/**
 * Which agent of a peer connection nominates the pairs (RFC 8445 §6.1.1): the offerer controls.
 */
enum ICEAgentRole
{
    Controlling,
    Controlled
}
