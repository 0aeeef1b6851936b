package DrabeRel.About.gl;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.ByteBuffer;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Offscreen -> MP4 export of the About-box crawl: a hidden GLFW window provides a GL 3.3 core
 * context, every frame is rendered with {@link StarWarsScene#render(int, int, float)}, read back
 * with {@code glReadPixels} and recorded with JavaCV's {@link FFmpegFrameRecorder} (H.264, 60 fps).
 *
 * <p>Time is derived from the frame index alone: {@code t = i / (float) FPS}.
 */
public final class AboutGlVideoExport {
	private static final int WIDTH = 800;
	private static final int HEIGHT = 800;
	private static final int FPS = 60;
	/**
	 * 83.8 s at 60 fps gives Math.round(5028.0) = 5028 frames.
	 */
	private static final float CYCLE_SECONDS = 83.8f;

	public static void main(String[] args) throws Exception {
		String outPath = args.length > 0 ? args[0] : "about-crawl.mp4";
		if (!GLFW.glfwInit()) {
			throw new IllegalStateException("glfwInit failed");
		}
		GLFW.glfwDefaultWindowHints();
		// Hidden window: only its GL context is used, nothing is shown on screen.
		GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
		long win = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "qup-about-video-export", 0L, 0L);
		if (win == 0L) {
			throw new IllegalStateException("could not create a GL context");
		}
		GLFW.glfwMakeContextCurrent(win);
		// Must follow glfwMakeContextCurrent; LWJGL GL calls need capabilities bound to the
		// current context.
		GL.createCapabilities();
		System.out.println("context: " + GL11.glGetString(GL11.GL_VERSION) + " on "
				+ GL11.glGetString(GL11.GL_RENDERER));
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glClearColor(0f, 0f, 0f, 1f);
		StarWarsScene scene = new StarWarsScene();
		scene.init();

		// Rounded rather than truncated so float error in 83.8 × 60 cannot drop the last frame.
		int totalFrames = Math.round(CYCLE_SECONDS * FPS);
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(outPath, WIDTH, HEIGHT);
		recorder.setVideoCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264);
		recorder.setFormat("mp4");
		recorder.setFrameRate(FPS);
		recorder.setPixelFormat(org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P);
		recorder.setVideoBitrate(8000000);
		recorder.start();

		Java2DFrameConverter converter = new Java2DFrameConverter();
		// 800 × 800 × 3 = 1,920,000 bytes, one tightly packed BGR frame, reused for every frame.
		ByteBuffer pixelBuf = ByteBuffer.allocateDirect(WIDTH * HEIGHT * 3);
		// Alignment 1 keeps rows packed at w × 3 bytes; the default 4 would pad rows whose byte
		// width isn't a multiple of 4, breaking the row copy.
		GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);

		long startMs = System.currentTimeMillis();
		for (int i = 0; i < totalFrames; i++) {
			float t = i / (float) FPS;
			// Publish the frame's time through qup.aboutGlFreezeT before rendering it.
			System.setProperty("qup.aboutGlFreezeT", String.valueOf(t));
			GL11.glViewport(0, 0, WIDTH, HEIGHT);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			scene.render(WIDTH, HEIGHT, t);
			// Waits for rendering to complete before the pixels are read back.
			GL11.glFinish();

			BufferedImage img = readPixels(pixelBuf, WIDTH, HEIGHT);
			recorder.record(converter.convert(img));
			// Progress printed every 300 frames, i.e. every 5 s of video.
			if (i % 300 == 0) {
				System.out.printf("frame %d/%d (t=%.1fs)%n", i, totalFrames, t);
			}
		}
		recorder.stop();
		recorder.release();
		scene.dispose();
		GLFW.glfwDestroyWindow(win);
		GLFW.glfwTerminate();
		System.out.println("DONE in " + (System.currentTimeMillis() - startMs) + "ms -> "
				+ new File(outPath).getAbsolutePath());
		System.exit(0);
	}

	private static BufferedImage readPixels(ByteBuffer buf, int w, int h) {
		buf.clear();
		// Read as BGR straight into a TYPE_3BYTE_BGR BufferedImage's raster, no manual swizzle.
		GL11.glReadPixels(0, 0, w, h, GL12.GL_BGR, GL11.GL_UNSIGNED_BYTE, buf);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		byte[] dst = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
		// GL reads bottom-up; flip rows as we copy.
		int rowBytes = w * 3;
		for (int y = 0; y < h; y++) {
			// Row y of the image comes from GL row h-1-y; e.g. with h = 800, image row 0 is read
			// from offset 799 × 2400.
			buf.position((h - 1 - y) * rowBytes);
			buf.get(dst, y * rowBytes, rowBytes);
		}
		return img;
	}
}
