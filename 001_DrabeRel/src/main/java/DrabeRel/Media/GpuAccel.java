package DrabeRel.Media;

import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * NVIDIA hardware video decoding: when FFmpeg has the h264_cuvid decoder and a CUDA
 * device opens, grabbers are set to it; otherwise they decode on the CPU.
 * {@link #fallbackStart} gives a CPU grabber for a file the GPU decoder refused.
 */
public final class GpuAccel {

    /**
     * Null until first asked. The probe result is then kept for the life of the process.
     */
    private static Boolean gpuDecode;

    private GpuAccel() {}

    public static synchronized boolean isGpuDecodeEnabled() {
        if (gpuDecode == null) gpuDecode = probe();
        return gpuDecode;
    }

    private static boolean probe() {
        try {
            if (avcodec.avcodec_find_decoder_by_name("h264_cuvid") == null) return false;
            // Opening a CUDA device context checks for a usable device, not just a decoder built
            // into FFmpeg. The context is released at once.
            AVBufferRef ctx = new AVBufferRef(null);
            int rc = avutil.av_hwdevice_ctx_create(ctx, avutil.AV_HWDEVICE_TYPE_CUDA, (String) null, null, 0);
            if (rc < 0) return false;
            avutil.av_buffer_unref(ctx);
            return true;
        } catch (Throwable t) {
            System.out.println("[GpuAccel] GPU decode unavailable: " + t);
            return false;
        }
    }

    /** Set the grabber to the GPU decoder when it is available. */
    public static void configure(FFmpegFrameGrabber grabber) {
        // Only the H.264 decoder is selected, so a file in another codec can be refused and needs
        // fallbackStart.
        if (isGpuDecodeEnabled()) grabber.setVideoCodecName("h264_cuvid");
    }

    /** A fresh CPU-decoding grabber for the path; the caller starts it. */
    public static FFmpegFrameGrabber fallbackStart(String path) {
        System.out.println("[GpuAccel] GPU decoder refused " + path + "; decoding on the CPU");
        return new FFmpegFrameGrabber(path);
    }
}
