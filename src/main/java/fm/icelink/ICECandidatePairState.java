package fm.icelink;

/**
 * Where a candidate pair stands in its connectivity checks (RFC 8445 §6.1.2.6).
 */
enum ICECandidatePairState
{
    Waiting,
    InProgress,
    Succeeded,
    Failed
}
