package fm.icelink;

/**
 * 401, Unauthorized: credentials are needed, with the realm and nonce to use.
 */
public class STUNUnauthorizedException extends STUNErrorException
{
    public STUNUnauthorizedException(STUNMessage response)
    {
        super(response);
    }
}
