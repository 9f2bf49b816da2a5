/*
 * Extends the RTCP receive arguments with the negotiated stream, which only code in this package
 * can set.
 */
package fm.icelink;

public class StreamLinkReceiveRTCPArgs extends LinkReceiveRTCPArgs
{
	private Stream _negotiatedStream;
	public Stream getNegotiatedStream()
	{
		return _negotiatedStream;
	}
	void setNegotiatedStream(Stream value)
	{
		_negotiatedStream = value;
	}
}
