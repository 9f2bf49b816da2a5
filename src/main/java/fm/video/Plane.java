package fm.video;

/**
 * A plane of a video frame: its bytes, index, length and row stride.
 */
public class Plane {
	private byte[] data;
	private int index, length, stride;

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

	public int getStride() {
		return stride;
	}

	public void setStride(int value) {
		stride = value;
	}
}
