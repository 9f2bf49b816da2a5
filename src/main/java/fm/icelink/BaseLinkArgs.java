package fm.icelink;

import fm.Dynamic;

/**
 * The base of a link's event arguments: the link and its conference.
 */
public class BaseLinkArgs extends Dynamic
{
    private Link _link;
    private Conference _conference;

    public Link getLink()
    {
        return _link;
    }

    public void setLink(Link value)
    {
        _link = value;
    }

    public Conference getConference()
    {
        return _conference;
    }

    public void setConference(Conference value)
    {
        _conference = value;
    }

    /**
     * The peer the link is to.
     */
    public String getPeerId()
    {
        return _link.getPeerId();
    }

    public Object getPeerState()
    {
        return _link.getPeerState();
    }

    /**
     * Fills the link, its conference and its dynamic properties.
     */
    BaseLinkArgs with(Link link)
    {
        setLink(link);
        setConference(link.getConference());
        setDynamicProperties(link.getDynamicProperties());
        return this;
    }
}
