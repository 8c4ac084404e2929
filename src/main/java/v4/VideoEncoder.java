package v4;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import d5.EffectListener;

import java.io.IOException;

/**
 * Encodes the frames it is handed as "video/avc" from planar YUV 420, at the frame rate of the
 * "framerate" setting and a bit rate scaled by the "quality" setting. Each frame is stamped with
 * the time since writing started.
 */
public class VideoEncoder extends MediaEncoder {
    static final String MIME = "video/avc";
    private final int width;
    private final int height;
    private final int frameRate;
    private final int bitRate;
    private int rotation = 0;
    private long startNanos;

    public VideoEncoder(MediaMuxer muxer, Listener listener, int width, int height, Context context) {
        super(muxer, listener);
        // The encoder takes even sizes only.
        this.width = width & ~1;
        this.height = height & ~1;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        frameRate = Integer.parseInt(prefs.getString("framerate", "20"));
        int quality = Integer.parseInt(prefs.getString("quality", "1"));
        bitRate = this.width * this.height * frameRate / 8 * quality;
    }

    @Override
    protected MediaCodec createCodec() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    /**
     * Each frame is turned by degrees, as a photo is, before it is encoded.
     */
    public void setRotation(int degrees) {
        rotation = degrees;
    }

    @Override
    void startWriting() {
        startNanos = SystemClock.elapsedRealtimeNanos();
        super.startWriting();
    }

    /**
     * Encodes one frame, turned and scaled to the encoder's size, while writing.
     */
    public void encodeFrame(Bitmap frame) {
        if (!writing) {
            return;
        }
        Bitmap turned = rotation == 0 ? frame : EffectListener.rotate(frame, rotation);
        Bitmap scaled = Bitmap.createScaledBitmap(turned, width, height, true);
        byte[] yuv = toYuv420(scaled);
        encode(yuv, yuv.length, (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000, 0);
    }

    /**
     * Planar YUV 420 (BT.601): the Y plane, then U and V at half size, each chroma sample taken
     * from the top left pixel of its 2x2 block.
     */
    public static byte[] toYuv420(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        int u = width * height;
        int v = u + width * height / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    yuv[u++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
