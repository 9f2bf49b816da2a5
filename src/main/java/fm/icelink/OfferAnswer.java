package fm.icelink;

/**
 * A session description a link sends its peer: the offer that starts a link, or the answer.
 */
public class OfferAnswer
{
    private final String _sdpMessage;
    private final boolean _isOffer;

    public OfferAnswer(String sdpMessage, boolean isOffer)
    {
        _sdpMessage = sdpMessage;
        _isOffer = isOffer;
    }

    public String getSdpMessage()
    {
        return _sdpMessage;
    }

    public boolean getIsOffer()
    {
        return _isOffer;
    }

    public String toJson()
    {
        return Serializer.serializeOfferAnswer(this);
    }

    public static OfferAnswer fromJson(String json)
    {
        return Serializer.deserializeOfferAnswer(json);
    }
}
