package fm.video;

/**
 * A video frame: its size, planes and clockwise rotation in degrees. One plane holds a whole NV21
 * frame; three hold I420.
 */
public class Buffer {
	private int width, height, rotate;
	private Plane[] planes;

	public int getWidth() {
		return width;
	}

	public void setWidth(int value) {
		width = value;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int value) {
		height = value;
	}

	public int getRotate() {
		return rotate;
	}

	public void setRotate(int value) {
		rotate = value;
	}

	public Plane[] getPlanes() {
		return planes;
	}

	public void setPlanes(Plane[] value) {
		planes = value;
	}
}
