/*
 * Routes events fired by DTLSClient.notifyCompressionMethodReceived to onCompressionMethodReceived
 * on the same client, which records the method; any exception thrown there is caught and dropped.
 */
package fm.icelink;

import fm.SingleAction;

class DTLSClientCompressionMethodReceivedAdapter extends SingleAction<TLSCompressionMethodReceivedArgs> {

    
    DTLSClientCompressionMethodReceivedAdapter(DTLSClient t) {
        target = t;
    }
    
    private final DTLSClient target;

    @Override
    public void invoke(TLSCompressionMethodReceivedArgs p) {
        try {
            target.onCompressionMethodReceived(p);
        }
        catch (Exception e) {
        }
    }

}
