package fm.icelink;

/**
 * An error response, with its nonce and realm for the next try.
 */
public class STUNErrorException extends Exception
{
    private final STUNMessage _response;

    public STUNErrorException(STUNMessage response)
    {
        super(response.getErrorCode().getErrorCode() + " " + response.getErrorCode().getReason());
        _response = response;
    }

    public STUNMessage getResponse()
    {
        return _response;
    }

    public STUNNonceAttribute getNonce()
    {
        return _response.getNonce();
    }

    public STUNRealmAttribute getRealm()
    {
        return _response.getRealm();
    }
}
