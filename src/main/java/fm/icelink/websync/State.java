/*
 * Keeps per-conference signalling state for a WebSync client and sends ICE candidates and
 * offer/answer messages to a single peer. The state is the client, the conference, its channel,
 * the join and leave callbacks and a link-decision callback. Each peer listens on its own instance
 * channel, built from the shared conference channel plus that peer's instance id. publishCandidate
 * and publishOfferAnswer reach one peer by rebuilding that channel with the destination's id. The
 * client and conference channel must be set before getInstanceId, getInstanceChannel or either
 * publish method runs, since they read both directly.
 */
package fm.icelink.websync;

import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Candidate;
import fm.icelink.Conference;
import fm.icelink.OfferAnswer;
import fm.websync.Client;
import fm.websync.PublishArgs;

class State {
	private Client _client;

	public Client getClient() {
		return _client;
	}

	public void setClient(Client value) {
		_client = value;
	}

	private Conference _conference;

	public Conference getConference() {
		return _conference;
	}

	public void setConference(Conference value) {
		_conference = value;
	}

	private String _conferenceChannel;

	public String getConferenceChannel() {
		return _conferenceChannel;
	}

	public void setConferenceChannel(String value) {
		_conferenceChannel = value;
	}

	/**
	 * Reads the id from the current client, so calling this before setClient fails with a
	 * NullPointerException.
	 */
	public String getInstanceId() {
		return getClient().getInstanceId().toString();
	}

	public static String getConferenceKey() {
		return "fm.icelink.websync.state";
	}

	public static String getCandidateTag() {
		return "fm.icelink.websync.candidate";
	}

	public static String getOfferAnswerTag() {
		return "fm.icelink.websync.offeranswer";
	}
	
	public String getInstanceChannel() {
		return buildInstanceChannel(getConferenceChannel(), getInstanceId());
	}
	
	/**
	 * Adds no separator before the conference channel, so a conference channel of "/room" and an
	 * id of "abc" give "/fm.icelink.websync.instance/room/abc".
	 */
	private static String buildInstanceChannel(String conferenceChannel, String instanceId) {
		return StringExtensions.concat("/fm.icelink.websync.instance", conferenceChannel, "/", instanceId);
	}

	private SingleAction _onJoinSuccess;

	public SingleAction getOnJoinSuccess() {
		return _onJoinSuccess;
	}

	public void setOnJoinSuccess(SingleAction value) {
		_onJoinSuccess = value;
	}

	private SingleAction _onJoinFailure;

	public SingleAction getOnJoinFailure() {
		return _onJoinFailure;
	}

	public void setOnJoinFailure(SingleAction value) {
		_onJoinFailure = value;
	}

	private SingleAction _onJoinReceive;

	public SingleAction getOnJoinReceive() {
		return _onJoinReceive;
	}

	public void setOnJoinReceive(SingleAction value) {
		_onJoinReceive = value;
	}

	private SingleAction _onJoinComplete;

	public SingleAction getOnJoinComplete() {
		return _onJoinComplete;
	}

	public void setOnJoinComplete(SingleAction value) {
		_onJoinComplete = value;
	}

	private SingleAction _onLeaveSuccess;

	public SingleAction getOnLeaveSuccess() {
		return _onLeaveSuccess;
	}

	public void setOnLeaveSuccess(SingleAction value) {
		_onLeaveSuccess = value;
	}

	private SingleAction _onLeaveFailure;

	public SingleAction getOnLeaveFailure() {
		return _onLeaveFailure;
	}

	public void setOnLeaveFailure(SingleAction value) {
		_onLeaveFailure = value;
	}

	private SingleAction _onLeaveComplete;

	public SingleAction getOnLeaveComplete() {
		return _onLeaveComplete;
	}

	public void setOnLeaveComplete(SingleAction value) {
		_onLeaveComplete = value;
	}

	private boolean _eventsAttached;

	public boolean getEventsAttached() {
		return _eventsAttached;
	}

	public void setEventsAttached(boolean value) {
		_eventsAttached = value;
	}
	
	private ShouldLinkCallback _joinShouldLink;

	public ShouldLinkCallback getJoinShouldLink() {
		return _joinShouldLink;
	}
		
	public void setJoinShouldLink(ShouldLinkCallback value) {
		_joinShouldLink = value;
	}


	
	/**
	 * Sends the candidate's JSON to the destination's instance channel with the candidate tag,
	 * which tells it apart from offer/answer messages sent to the same channel. The destination id
	 * must be that peer's instance id, the same value its own getInstanceChannel uses.
	 */
	public void publishCandidate(String destinationClientId, Candidate candidate) {
		String instanceChannel = buildInstanceChannel(getConferenceChannel(), destinationClientId);
		getClient().publish(new PublishArgs(instanceChannel, candidate.toJson(), getCandidateTag()));
	}
	
	/**
	 * Follows the same path as publishCandidate, but sends the offer/answer JSON with the
	 * offer/answer tag.
	 */
	public void publishOfferAnswer(String destinationClientId, OfferAnswer offerAnswer) {
		String instanceChannel = buildInstanceChannel(getConferenceChannel(), destinationClientId);
		getClient().publish(new PublishArgs(instanceChannel, offerAnswer.toJson(), getOfferAnswerTag()));
	}

	public State() {}

}
