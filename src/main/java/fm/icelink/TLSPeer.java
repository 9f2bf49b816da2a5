/*
 * Serves as the shared base for TLS endpoints. It keeps two combined handler chains, one for
 * alerts raised locally and one for alerts received from the peer, which callers add to and remove
 * from. It also builds the 32-byte random blocks used in handshake hellos.
 */
package fm.icelink;

import fm.DateExtensions;
import fm.Delegate;
import fm.NetworkBuffer;
import fm.SingleAction;
import fm.TimeSpan;

import java.util.Date;

abstract class TLSPeer {

    protected TLSPeer() {
    }

    /**
     * Serves as the 1970-01-01 start point for the time stamp written into random blocks.
     */
    private static Date _baseTime = DateExtensions.createDate(1970, 1, 1, 0, 0, 0);

    private SingleAction _alertRaised;

    public void addAlertRaised(SingleAction value) {
        _alertRaised = Delegate.combine(_alertRaised, value);
    }

    private SingleAction _alertReceived;

    public void addAlertReceived(SingleAction value) {
        _alertReceived = Delegate.combine(_alertReceived, value);
    }

    /** Creates a new random block of 32 bytes. */
    public static byte[] createRandomBlock() {

        // All 32 bytes start as secure random data, and the first 4 are then overwritten with the
        // time stamp.
        byte[] result = Crypto.secureRandom(32);

        Date time = DateExtensions.getUtcNow();
        TimeSpan elapsedTime = new TimeSpan(DateExtensions.getTicks(time) - DateExtensions.getTicks(_baseTime));

        // The elapsed time since the base date is truncated to whole seconds and written as 32
        // bits at offset 0.
        NetworkBuffer.writeData32((long)elapsedTime.getTotalSeconds(), result, 0);

        return result;
    }

    public void notifyAlertRaised(int alertLevel, int alertDescription, String error, Exception exception) {

        // The field is read once, so the null check and the call below use the same handler chain
        // even if it is replaced in between.
        SingleAction alertRaised = _alertRaised;

        if (alertRaised != null) {

            TLSAlertRaisedArgs args = new TLSAlertRaisedArgs();
            args.setAlertLevel(alertLevel);
            args.setAlertDescription(alertDescription);
            args.setMessage(error);
            args.setException(exception);

            // The args object is built only when a handler is registered, so raising an alert with
            // no listeners allocates nothing.
            alertRaised.invoke(args);
        }

    }

    public void notifyAlertReceived(int alertLevel, int alertDescription) {

        SingleAction alertReceived = _alertReceived;

        if (alertReceived != null) {

            TLSAlertReceivedArgs args = new TLSAlertReceivedArgs();
            args.setAlertLevel(alertLevel);
            args.setAlertDescription(alertDescription);

            alertReceived.invoke(args);
        }

    }

    public void removeAlertRaised(SingleAction value) {
        _alertRaised = Delegate.remove(_alertRaised, value);
    }

    public void removeAlertReceived(SingleAction value) {
        _alertReceived = Delegate.remove(_alertReceived, value);
    }

}
