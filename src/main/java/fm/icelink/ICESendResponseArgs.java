package fm.icelink;

/**
 * A STUN response a candidate sends; the TCP candidate passes it to its component's liveness check.
 */
class ICESendResponseArgs
{
}
