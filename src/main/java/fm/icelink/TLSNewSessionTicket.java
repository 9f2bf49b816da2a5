/*
 * Holds a session ticket and its lifetime hint, set only through the constructor since both
 * setters are private. readFrom and writeTo use the same layout: a 32-bit lifetime hint followed
 * by the ticket bytes behind a 16-bit length prefix.
 */
package fm.icelink;

import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.NetworkBuffer;

class TLSNewSessionTicket {

    public byte[] getTicket() {
        return _ticket;
    }
    private byte[] _ticket;
    private void setTicket(byte[] value) {
        _ticket = value;
    }

    public long getTicketLifetimeHint() {
        return _ticketLifetimeHint;
    }
    private long _ticketLifetimeHint;
    private void setTicketLifetimeHint(long value) {
        _ticketLifetimeHint = value;
    }

    public TLSNewSessionTicket(long ticketLifetimeHint, byte[] ticket) {
        setTicketLifetimeHint(ticketLifetimeHint);
        setTicket(ticket);
    }

    /** Initializes a TLSNewSessionTicket from a ByteInputStream. */
    public static TLSNewSessionTicket readFrom(ByteInputStream input) {

        // The hint is read as a 32-bit field and kept in a long, matching the 32-bit write in
        // writeTo.
        long ticketLifetimeHint = NetworkBuffer.readStream32(input);
        byte[] ticket = NetworkBuffer.readStreamOpaque16(input);

        return new TLSNewSessionTicket(ticketLifetimeHint, ticket);
    }

    /** Serializes a TLSNewSessionTicket to a ByteOutputStream. */
    public void writeTo(ByteOutputStream output) {

        NetworkBuffer.writeStream32(getTicketLifetimeHint(), output);
        NetworkBuffer.writeStreamOpaque16(getTicket(), output);
    }

}
