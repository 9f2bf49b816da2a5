/*
 * Routes events fired by DTLSClient.notifyCipherSuiteReceived to onCipherSuiteReceived on the same
 * client, which records the suite; any exception thrown there is caught and dropped.
 */
package fm.icelink;

import fm.SingleAction;

class DTLSClientCipherSuiteReceivedAdapter extends SingleAction<TLSCipherSuiteReceivedArgs> {

    
    DTLSClientCipherSuiteReceivedAdapter(DTLSClient t) {
        target = t;
    }
    
    private final DTLSClient target;

    @Override
    public void invoke(TLSCipherSuiteReceivedArgs p) {
        try {
            target.onCipherSuiteReceived(p);
        }
        catch (Exception e) {
        }
    }

}
