/*
 * Forwards session ID events to DTLSClient.onSessionIdReceived, whose body is empty, so the call
 * has no effect; any exception would be caught and dropped.
 */
package fm.icelink;

import fm.SingleAction;

class DTLSClientSessionIdReceivedAdapter extends SingleAction<TLSSessionIdReceivedArgs> {

    
    DTLSClientSessionIdReceivedAdapter(DTLSClient t) {
        target = t;
    }
    
    private final DTLSClient target;

    @Override
    public void invoke(TLSSessionIdReceivedArgs p) {
        try {
            target.onSessionIdReceived(p);
        }
        catch (Exception e) {
        }
    }

}
