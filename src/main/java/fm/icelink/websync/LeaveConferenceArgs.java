package fm.icelink.websync;

import fm.SingleAction;
import fm.icelink.Conference;

/**
 * What leaving a conference takes: the conference and the callbacks (success with the channels
 * left, failure with the exception, complete with the conference after either).
 */
public class LeaveConferenceArgs
{
    private final Conference _conference;
    private SingleAction<String[]> _onSuccess;
    private SingleAction<Exception> _onFailure;
    private SingleAction<Conference> _onComplete;

    public LeaveConferenceArgs(Conference conference)
    {
        _conference = conference;
    }

    public Conference getConference()
    {
        return _conference;
    }

    public SingleAction<String[]> getOnSuccess()
    {
        return _onSuccess;
    }

    public LeaveConferenceArgs setOnSuccess(SingleAction<String[]> value)
    {
        _onSuccess = value;
        return this;
    }

    public SingleAction<Exception> getOnFailure()
    {
        return _onFailure;
    }

    public LeaveConferenceArgs setOnFailure(SingleAction<Exception> value)
    {
        _onFailure = value;
        return this;
    }

    public SingleAction<Conference> getOnComplete()
    {
        return _onComplete;
    }

    public LeaveConferenceArgs setOnComplete(SingleAction<Conference> value)
    {
        _onComplete = value;
        return this;
    }
}
