package fm.icelink;

import java.util.ArrayList;

/**
 * The pairs whose checks succeeded, in the order they did.
 */
class ICEValidList
{
    private final ArrayList<ICECandidatePair> _pairs = new ArrayList<ICECandidatePair>();

    public synchronized void addCandidatePair(ICECandidatePair pair)
    {
        if (!_pairs.contains(pair))
        {
            _pairs.add(pair);
        }
    }

    public synchronized ICECandidatePair[] getCandidatePairs()
    {
        return _pairs.toArray(new ICECandidatePair[0]);
    }
}
