package fm.audio;

/**
 * A segment of 16-bit PCM audio: a byte array, an index into it and a length. Nothing is copied.
 */
public class Buffer {
	private byte[] data;
	private int index, length;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] value) {
		data = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int value) {
		index = value;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int value) {
		length = value;
	}
}
