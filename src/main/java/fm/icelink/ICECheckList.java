package fm.icelink;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The candidate pairs of a component, read in priority order, highest first.
 */
class ICECheckList
{
    private final ArrayList<ICECandidatePair> _pairs = new ArrayList<ICECandidatePair>();

    public synchronized void addCandidatePair(ICECandidatePair pair)
    {
        _pairs.add(pair);
    }

    /**
     * Sorted on each read, since a role change gives the pairs new priorities.
     */
    public synchronized ICECandidatePair[] getCandidatePairs()
    {
        _pairs.sort(Comparator.comparingLong(ICECandidatePair::getPriority).reversed());
        return _pairs.toArray(new ICECandidatePair[0]);
    }
}
