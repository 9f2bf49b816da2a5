/*
 * Each joined conference keeps its signalling state in a State object stored on the conference
 * under a shared key, and the two static handlers find it there to publish the offers, answers and
 * candidates the conference raises. joinConference subscribes to the instance channel first, and
 * only after that succeeds to the conference channel, so replies to the offers it sends can
 * already arrive. A failure at either step detaches the handlers and clears the stored state. A
 * successful leaveConference does the same after unsubscribing both channels. Callbacks are kept
 * on the State because the nested handlers read them only when they fire.
 */
package fm.icelink.websync;

import fm.SingleAction;
import fm.icelink.Candidate;
import fm.icelink.Conference;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.OfferAnswer;
import fm.websync.Client;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeReceiveArgs;
import fm.websync.SubscribeSuccessArgs;
import fm.websync.SubscribedClient;
import fm.websync.UnsubscribeArgs;
import fm.websync.subscribers.ClientUnsubscribeArgs;
import fm.websync.subscribers.SubscribeArgsExtensions;
import fm.websync.subscribers.SubscribeSuccessArgsExtensions;

/**
 * Conference signalling over the publish/subscribe client. Each participant listens on its own
 * instance channel for the offers, answers and candidates addressed to it, and joins the
 * conference channel with presence: a joiner offers to the clients already there, and a client
 * that leaves is unlinked. A peer's id in the conference is its client's instance id.
 */
public abstract class ClientExtensions
{
    /**
     * One instance is shared by every conference; it finds the right State through the conference
     * carried in the args, so the same object can be added to and removed from any number of
     * conferences.
     */
    private static final SingleAction<LinkOfferAnswerArgs> _onLinkOfferAnswer = new SingleAction<LinkOfferAnswerArgs>()
    {
        public void invoke(LinkOfferAnswerArgs args)
        {
            getState(args.getConference()).publishOfferAnswer(args.getPeerId(), args.getOfferAnswer());
        }
    };

    private static final SingleAction<LinkCandidateArgs> _onLinkCandidate = new SingleAction<LinkCandidateArgs>()
    {
        public void invoke(LinkCandidateArgs args)
        {
            getState(args.getConference()).publishCandidate(args.getPeerId(), args.getCandidate());
        }
    };

    /**
     * Null when the conference was never joined or has been detached, because detach stores null
     * under this key.
     */
    private static State getState(Conference conference)
    {
        return (State)conference.getDynamicValue(State.getConferenceKey());
    }

    /**
     * Lets every optional callback be left unset.
     */
    private static <T> void raise(SingleAction<T> callback, T value)
    {
        if (callback != null)
        {
            callback.invoke(value);
        }
    }

    /**
     * Both paths that start a link, offering to a peer already on the channel and accepting an
     * incoming offer, pass through this check.
     */
    private static boolean shouldLink(State state, String peerId, SubscribedClient peer)
    {
        return state.getJoinShouldLink() == null || state.getJoinShouldLink().invoke(state.getConference(), peerId, peer);
    }

    /**
     * The flag is reset along with the handlers so a later join attaches them again; dropping the
     * stored State makes leaveConference report the conference as not joined.
     */
    private static void detach(State state)
    {
        if (state.getEventsAttached())
        {
            state.getConference().removeOnLinkOfferAnswer(_onLinkOfferAnswer);
            state.getConference().removeOnLinkCandidate(_onLinkCandidate);
            state.setEventsAttached(false);
        }
        state.getConference().setDynamicValue(State.getConferenceKey(), null);
    }

    /**
     * Joins the conference channel, linking to the clients already on it that should-link allows.
     */
    public static void joinConference(final Client client, JoinConferenceArgs args)
    {
        // A conference joined before keeps its state, so its handlers are attached once.
        State joined = getState(args.getConference());
        // The setters below overwrite any earlier join's values, so a rejoin replaces its
        // callbacks and its should-link rule.
        final State state = joined != null ? joined : new State();
        state.setClient(client);
        state.setConference(args.getConference());
        state.setConferenceChannel(args.getConferenceChannel());
        state.setOnJoinSuccess(args.getOnSuccess());
        state.setOnJoinFailure(args.getOnFailure());
        state.setOnJoinReceive(args.getOnReceive());
        state.setOnJoinComplete(args.getOnComplete());
        state.setJoinShouldLink(args.getShouldLink());
        final Conference conference = args.getConference();
        // Stored before either subscribe, so the static handlers can find the state as soon as the
        // conference raises events.
        conference.setDynamicValue(State.getConferenceKey(), state);
        if (!state.getEventsAttached())
        {
            conference.addOnLinkOfferAnswer(_onLinkOfferAnswer);
            conference.addOnLinkCandidate(_onLinkCandidate);
            state.setEventsAttached(true);
        }
        // Shared by both subscribes, so a failure at either one tears down the same way and raises
        // failure, then complete.
        final SingleAction<Exception> onFailure = new SingleAction<Exception>()
        {
            public void invoke(Exception ex)
            {
                detach(state);
                raise(state.getOnJoinFailure(), ex);
                raise(state.getOnJoinComplete(), conference);
            }
        };
        // This channel carries what peers address to this client, tagged as a candidate or an
        // offer/answer; data with any other tag is ignored.
        client.subscribe(new SubscribeArgs(new String[] { state.getInstanceChannel() }).setOnReceive(new SingleAction<SubscribeReceiveArgs>()
        {
            public void invoke(SubscribeReceiveArgs received)
            {
                SubscribedClient peer = received.getPublishingClient();
                // The publisher's instance id is the peer id the conference uses for this link.
                String peerId = peer.getInstanceId().toString();
                if (State.getCandidateTag().equals(received.getTag()))
                {
                    conference.receiveCandidate(Candidate.fromJson(received.getDataJson()), peerId);
                }
                else if (State.getOfferAnswerTag().equals(received.getTag()))
                {
                    OfferAnswer offerAnswer = OfferAnswer.fromJson(received.getDataJson());
                    // Answers are always passed on, while an offer refused by should-link is
                    // dropped, so no link is made to that peer.
                    if (!offerAnswer.getIsOffer() || shouldLink(state, peerId, peer))
                    {
                        conference.receiveOfferAnswer(offerAnswer, peerId, peer);
                    }
                }
            }
        }).setOnFailure(onFailure).setOnSuccess(new SingleAction<SubscribeSuccessArgs>()
        {
            public void invoke(SubscribeSuccessArgs instanceSubscribed)
            {
                // The conference channel is joined only once the instance channel is ready, so
                // peers answering this client's offers can reach it; the caller's receive callback
                // gets what is published on the conference channel.
                SubscribeArgs subscribeArgs = new SubscribeArgs(new String[] { state.getConferenceChannel() }).setOnReceive(state.getOnJoinReceive()).setOnFailure(onFailure);
                subscribeArgs.setOnSuccess(new SingleAction<SubscribeSuccessArgs>()
                {
                    public void invoke(SubscribeSuccessArgs joined)
                    {
                        // The subscribe outcome lists the clients already on the channel, and this
                        // client offers to each one should-link allows; clients that join later
                        // offer to it instead.
                        for (SubscribedClient peer : (SubscribedClient[])SubscribeSuccessArgsExtensions.getSubscribedClients(joined).get(state.getConferenceChannel()))
                        {
                            if (shouldLink(state, peer.getInstanceId().toString(), peer))
                            {
                                conference.link(peer.getInstanceId().toString(), peer);
                            }
                        }
                        // Success and complete fire only after a link has been started to each
                        // allowed peer.
                        raise(state.getOnJoinSuccess(), joined);
                        raise(state.getOnJoinComplete(), conference);
                    }
                });
                // Presence on the conference channel: a client that unsubscribes from it is
                // unlinked by its instance id.
                client.subscribe(SubscribeArgsExtensions.setOnClientUnsubscribe(subscribeArgs, new SingleAction<ClientUnsubscribeArgs>()
                {
                    public void invoke(ClientUnsubscribeArgs left)
                    {
                        conference.unlink(left.getUnsubscribedClient().getInstanceId().toString());
                    }
                }));
            }
        }));
    }

    /**
     * Leaves both channels and unlinks every peer; fails when the conference was not joined.
     */
    public static void leaveConference(Client client, LeaveConferenceArgs args)
    {
        final Conference conference = args.getConference();
        final State state = getState(conference);
        // With no stored State there is nothing to leave, so failure and complete are raised at
        // once and no unsubscribe is sent.
        if (state == null)
        {
            raise(args.getOnFailure(), new Exception("The conference was not joined."));
            raise(args.getOnComplete(), conference);
            return;
        }
        state.setOnLeaveSuccess(args.getOnSuccess());
        state.setOnLeaveFailure(args.getOnFailure());
        state.setOnLeaveComplete(args.getOnComplete());
        // Both channels are left in one request.
        client.unsubscribe(new UnsubscribeArgs(new String[] { state.getConferenceChannel(), state.getInstanceChannel() }).setOnSuccess(new SingleAction<String[]>()
        {
            public void invoke(String[] channels)
            {
                // Peers are unlinked and the handlers detached only on success; on failure the
                // state stays, so the leave can be tried again.
                conference.unlinkAll();
                detach(state);
                raise(state.getOnLeaveSuccess(), channels);
                raise(state.getOnLeaveComplete(), conference);
            }
        }).setOnFailure(new SingleAction<Exception>()
        {
            public void invoke(Exception ex)
            {
                raise(state.getOnLeaveFailure(), ex);
                raise(state.getOnLeaveComplete(), conference);
            }
        }));
    }
}
