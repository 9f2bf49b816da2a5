package fm.icelink.websync;

import fm.icelink.Conference;
import fm.websync.SubscribedClient;

/**
 * Decides whether a conference links to a peer on its channel: asked before offering to a client
 * already there, and before answering a client's offer.
 */
public abstract class ShouldLinkCallback
{
    public abstract boolean invoke(Conference conference, String peerId, SubscribedClient peer);
}
