package fm.icelink;

import fm.Dynamic;

/**
 * A success response to a request, with where it came from.
 */
class ICESendRequestSuccessArgs extends Dynamic
{
    private final STUNMessage _request;
    private final STUNMessage _response;
    private final TransportAddress _remoteAddress;

    ICESendRequestSuccessArgs(ICESendRequestArgs args, STUNMessage response, TransportAddress remoteAddress)
    {
        _request = args.getRequest();
        _response = response;
        _remoteAddress = remoteAddress;
        setDynamicProperties(args.getDynamicProperties());
    }

    public STUNMessage getRequest()
    {
        return _request;
    }

    public STUNMessage getResponse()
    {
        return _response;
    }

    public TransportAddress getRemoteAddress()
    {
        return _remoteAddress;
    }

    /**
     * Packets dropped while waiting; a broker that routes every packet drops none.
     */
    public int getDiscardedPacketCount()
    {
        return 0;
    }
}
