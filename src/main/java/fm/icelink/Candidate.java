package fm.icelink;

/**
 * A candidate a link trickles to its peer: an SDP candidate attribute and the index of the media
 * description it belongs to.
 */
public class Candidate
{
    private final int _sdpMediaIndex;
    private final String _sdpCandidateAttribute;

    public Candidate(int sdpMediaIndex, String sdpCandidateAttribute)
    {
        _sdpMediaIndex = sdpMediaIndex;
        _sdpCandidateAttribute = sdpCandidateAttribute;
    }

    public int getSdpMediaIndex()
    {
        return _sdpMediaIndex;
    }

    public String getSdpCandidateAttribute()
    {
        return _sdpCandidateAttribute;
    }

    public String toJson()
    {
        return Serializer.serializeCandidate(this);
    }

    public static Candidate fromJson(String json)
    {
        return Serializer.deserializeCandidate(json);
    }
}
