/*
 * render stores the newest frame under the view's lock and requests a redraw. On the GL thread,
 * onDrawFrame takes that frame under the same lock, uploads its planes into three textures and
 * draws one quad over the view. onSurfaceCreated must run first to build the program and textures,
 * and onSurfaceChanged supplies the view size that scaling needs; until both a size and a frame
 * exist, only black is drawn. Only the latest frame is kept, so frames that arrive between draws
 * are skipped.
 */
package fm.video;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws NV21 (one plane) or I420 (three planes) frames with OpenGL ES 2.0, turning YUV into RGB in
 * a fragment shader, rotated by the frame's rotation and scaled for the view.
 */
class AndroidOpenGLView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * The quad is rotated and then shrunk by extent, but texture coordinates come from the
	 * unrotated position: corner (-1, 1) samples texel (0, 0), so the image turns with the quad.
	 */
	private static final String vertexShader =
		"attribute vec2 position;\n" +
		"varying vec2 coordinate;\n" +
		"uniform mat2 rotation;\n" +
		"uniform vec2 extent;\n" +
		"void main() {\n" +
		"  gl_Position = vec4((rotation * position) * extent, 0.0, 1.0);\n" +
		"  coordinate = vec2(position.x + 1.0, 1.0 - position.y) * 0.5;\n" +
		"}\n";
	/**
	 * Luma is offset and scaled and chroma is centred on zero before the mix into RGB; for NV21
	 * the second texture is luminance-alpha, so each texel's red holds V and its alpha holds U.
	 */
	private static final String fragmentShader =
		"precision mediump float;\n" +
		"varying vec2 coordinate;\n" +
		"uniform sampler2D yPlane, uPlane, vPlane;\n" +
		"uniform bool nv21;\n" +
		"void main() {\n" +
		"  float y = 1.1643 * (texture2D(yPlane, coordinate).r - 0.0625);\n" +
		"  vec4 vu = texture2D(uPlane, coordinate);\n" +
		"  float u = (nv21 ? vu.a : vu.r) - 0.5;\n" +
		"  float v = (nv21 ? vu.r : texture2D(vPlane, coordinate).r) - 0.5;\n" +
		"  gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u, 1.0);\n" +
		"}\n";

	private final Scale scale;
	Buffer frame;
	private int program, viewWidth, viewHeight;
	private final int[] textures = new int[3];
	/**
	 * Four corners in triangle-strip order, 8 floats of 4 bytes each, covering clip space from -1
	 * to 1.
	 */
	private final FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer().put(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });

	AndroidOpenGLView(Context context, Scale scale) {
		super(context);
		this.scale = scale;
		setEGLContextClientVersion(2);
		setRenderer(this);
		// Draws happen only when render calls requestRender, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Keeps the frame and asks for a draw.
	 */
	void render(Buffer buffer) {
		synchronized (this) {
			frame = buffer;
		}
		requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, vertexShader));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
		GLES20.glLinkProgram(program);
		GLES20.glGenTextures(3, textures, 0);
		for (int texture : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		Buffer buffer;
		synchronized (this) {
			buffer = frame;
		}
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// The clear runs on every draw, so a missing frame or view size leaves the view black.
		if (buffer == null || viewWidth == 0 || viewHeight == 0) {
			return;
		}
		int width = buffer.getWidth(), height = buffer.getHeight();
		Plane[] planes = buffer.getPlanes();
		boolean nv21 = planes.length == 1;
		if (nv21) {
			upload(0, GLES20.GL_LUMINANCE, width, height, planes[0], 0);
			// The interleaved chroma follows the luma at offset width*height; a 640x480 frame
			// gives a 320x240 luminance-alpha texture read from byte 307200.
			upload(1, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, planes[0], width * height);
		} else {
			for (int i = 0; i < 3; i++) {
				// For I420, texture units 0, 1 and 2 hold Y, U and V, with the chroma planes at
				// half size in each direction.
				upload(i, GLES20.GL_LUMINANCE, i == 0 ? width : width / 2, i == 0 ? height : height / 2, planes[i], 0);
			}
		}
		GLES20.glUseProgram(program);
		String[] samplers = { "yPlane", "uPlane", "vPlane" };
		for (int i = 0; i < 3; i++) {
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
		}
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "nv21"), nv21 ? 1 : 0);
		double angle = Math.toRadians(buffer.getRotate());
		float cos = (float)Math.cos(angle), sin = (float)Math.sin(angle);
		// Passed column-major without transpose, the matrix maps (x, y) to (x cos + y sin, -x sin
		// + y cos); at 90 degrees (1, 0) goes to (0, -1), a clockwise turn.
		GLES20.glUniformMatrix2fv(GLES20.glGetUniformLocation(program, "rotation"), 1, false, new float[] { cos, -sin, sin, cos }, 0);
		boolean turned = buffer.getRotate() % 180 != 0;
		// A rotation of 90 or 270 degrees swaps the frame's sides before scaling.
		int frameWidth = turned ? height : width, frameHeight = turned ? width : height;
		float extentX = 1, extentY = 1;
		if (scale == Scale.Cover) {
			// Cover scales by the larger ratio, so the quad overfills one axis and is cropped. For
			// example, a 640x480 frame in a 1080x1080 view gives a fill of 2.25 and an extent of
			// 1.333 by 1, trimming the sides. Any other scale keeps extent 1 and stretches the
			// image to the view.
			float fill = Math.max((float)viewWidth / frameWidth, (float)viewHeight / frameHeight);
			extentX = frameWidth * fill / viewWidth;
			extentY = frameHeight * fill / viewHeight;
		}
		GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "extent"), extentX, extentY);
		int position = GLES20.glGetAttribLocation(program, "position");
		// put left the position at the end, and the attribute pointer reads from the current
		// position.
		quad.position(0);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void upload(int unit, int format, int width, int height, Plane plane, int offset) {
		// Luminance-alpha takes two bytes per texel; rows are read back to back at the texture
		// width, and the unpack alignment of 1 set in onSurfaceCreated keeps odd widths unpadded.
		int bytes = width * height * (format == GLES20.GL_LUMINANCE_ALPHA ? 2 : 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane.getData(), plane.getIndex() + offset, bytes));
	}

	/**
	 * Creates a shader of the given type, gives it its source and compiles it, ready to attach to
	 * the program.
	 */
	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
