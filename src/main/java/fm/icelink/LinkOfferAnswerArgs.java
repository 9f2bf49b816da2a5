package fm.icelink;

/**
 * An offer or answer a link made, to signal to its peer.
 */
public class LinkOfferAnswerArgs extends BaseLinkArgs
{
    private final OfferAnswer _offerAnswer;

    LinkOfferAnswerArgs(Link link, OfferAnswer offerAnswer)
    {
        with(link);
        _offerAnswer = offerAnswer;
    }

    public OfferAnswer getOfferAnswer()
    {
        return _offerAnswer;
    }
}
