/*
 * The channel and the conference are fixed by the constructor, and the optional callbacks are set
 * through chained setters that return this. joinConference copies every value into its
 * per-conference state, so changing these args after that call does not affect the join.
 */
package fm.icelink.websync;

import fm.SingleAction;
import fm.icelink.Conference;
import fm.websync.SubscribeReceiveArgs;
import fm.websync.SubscribeSuccessArgs;

/**
 * What joining a conference channel takes: the channel, the conference, and the callbacks (success
 * with the conference channel's subscribe outcome, failure with its exception, receive for what is
 * published on the channel, complete with the conference after either).
 */
public class JoinConferenceArgs
{
    /**
     * leaveConference later unsubscribes from this same channel name.
     */
    private final String _conferenceChannel;
    private final Conference _conference;
    /**
     * Called with the conference channel's subscribe outcome, after offers have been sent to the
     * peers already there; the instance channel's outcome is not passed on.
     */
    private SingleAction<SubscribeSuccessArgs> _onSuccess;
    private SingleAction<Exception> _onFailure;
    private SingleAction<SubscribeReceiveArgs> _onReceive;
    /**
     * Raised after success, and also after a failure of either subscribe.
     */
    private SingleAction<Conference> _onComplete;
    /**
     * Checked before offering to a peer already on the channel and before accepting an incoming
     * offer; answers are not checked.
     */
    private ShouldLinkCallback _shouldLink;

    public JoinConferenceArgs(String conferenceChannel, Conference conference)
    {
        _conferenceChannel = conferenceChannel;
        _conference = conference;
    }

    public String getConferenceChannel()
    {
        return _conferenceChannel;
    }

    public Conference getConference()
    {
        return _conference;
    }

    public SingleAction<SubscribeSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public JoinConferenceArgs setOnSuccess(SingleAction<SubscribeSuccessArgs> value)
    {
        _onSuccess = value;
        return this;
    }

    public SingleAction<Exception> getOnFailure()
    {
        return _onFailure;
    }

    public JoinConferenceArgs setOnFailure(SingleAction<Exception> value)
    {
        _onFailure = value;
        return this;
    }

    public SingleAction<SubscribeReceiveArgs> getOnReceive()
    {
        return _onReceive;
    }

    public JoinConferenceArgs setOnReceive(SingleAction<SubscribeReceiveArgs> value)
    {
        _onReceive = value;
        return this;
    }

    public SingleAction<Conference> getOnComplete()
    {
        return _onComplete;
    }

    public JoinConferenceArgs setOnComplete(SingleAction<Conference> value)
    {
        _onComplete = value;
        return this;
    }

    /**
     * Null links to every peer.
     */
    public ShouldLinkCallback getShouldLink()
    {
        return _shouldLink;
    }

    public JoinConferenceArgs setShouldLink(ShouldLinkCallback value)
    {
        _shouldLink = value;
        return this;
    }
}
