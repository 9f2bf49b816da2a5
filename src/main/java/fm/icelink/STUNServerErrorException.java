/*
 * Carries a 500 error response so callers can catch it by type.
 */
package fm.icelink;

/**
 * 500, Server Error: try again.
 */
public class STUNServerErrorException extends STUNErrorException
{
    public STUNServerErrorException(STUNMessage response)
    {
        super(response);
    }
}
