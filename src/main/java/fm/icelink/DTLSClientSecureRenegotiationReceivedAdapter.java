/*
 * Passes secure renegotiation events to DTLSClient.onSecureRenegotiationReceived, which takes no
 * action whether or not renegotiation is secure; any exception is caught and dropped.
 */
package fm.icelink;

import fm.SingleAction;

class DTLSClientSecureRenegotiationReceivedAdapter extends SingleAction<TLSSecureRenegotiationReceivedArgs> {

    
    DTLSClientSecureRenegotiationReceivedAdapter(DTLSClient t) {
        target = t;
    }
    
    private final DTLSClient target;

    @Override
    public void invoke(TLSSecureRenegotiationReceivedArgs p) {
        try {
            target.onSecureRenegotiationReceived(p);
        }
        catch (Exception e) {
        }
    }

}
