package fm.icelink;

/**
 * 438, Stale Nonce: try again with the new nonce.
 */
public class STUNStaleNonceException extends STUNErrorException
{
    public STUNStaleNonceException(STUNMessage response)
    {
        super(response);
    }
}
