package fm.icelink;

/**
 * Where the SCTP association of a component stands after DTLS.
 */
enum ICESctpInitializationState
{
    Inactive,
    Running,
    Finished,
    Failed
}
