/*
 * Loads a curve file from the assets once, builds three 256-entry lookup tables and recolours
 * frames through them. readCurves turns each of the first four curves into a table by linear
 * interpolation. It then composes the composite curve with each channel curve. The filter node
 * from createFilter calls apply, which blends every pixel between its own value and its table
 * value by the strength, keeping alpha.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;

import d6.FilterGroup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import y4.FilterItem;

/**
 * A Photoshop curve file from the assets: big-endian shorts, version, curve count, then per curve
 * a point count and (output, input) pairs. The curves are composite, red, green, blue; each
 * channel's table is its own curve after the composite one.
 */
public class AcvCurveFilter extends FilterItem {
    private final String assetName;
    final int[][] tables = new int[3][256];

    public AcvCurveFilter(Context context, String assetName) throws IOException {
        super(context);
        this.assetName = assetName;
        InputStream in = context.getAssets().open(assetName);
        try {
            readCurves(in);
        } finally {
            in.close();
        }
    }

    void readCurves(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        in.readShort();
        int count = in.readShort();
        int[][] curves = new int[4][];
        for (int c = 0; c < count; c++) {
            int points = in.readShort();
            int[] outputs = new int[points];
            int[] inputs = new int[points];
            for (int p = 0; p < points; p++) {
                outputs[p] = in.readShort();
                inputs[p] = in.readShort();
            }
            // Curves past the fourth are still read so the stream stays in step, but they are
            // dropped.
            if (c < 4) {
                curves[c] = table(inputs, outputs);
            }
        }
        for (int channel = 0; channel < 3; channel++) {
            for (int v = 0; v < 256; v++) {
                int composite = curves[0] == null ? v : curves[0][v];
                int[] own = curves[channel + 1];
                // The composite curve applies first, then the channel's own, and a missing curve
                // counts as identity.
                tables[channel][v] = own == null ? composite : own[composite];
            }
        }
    }

    /**
     * Straight lines between the points, level beyond the first and the last.
     */
    static int[] table(int[] inputs, int[] outputs) {
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            int p = 0;
            // p ends at the last point whose input is at most v; the inputs must rise, and there
            // must be at least one point.
            while (p < inputs.length - 1 && inputs[p + 1] <= v) {
                p++;
            }
            if (v <= inputs[0] || p == inputs.length - 1) {
                table[v] = outputs[v <= inputs[0] ? 0 : p];
            } else {
                // With points (0,0), (128,160) and (255,255), v=64 gives 80, and v=200 gives 160 +
                // round(95*72/127) = 214.
                table[v] = outputs[p] + Math.round((float) (outputs[p + 1] - outputs[p])
                        * (v - inputs[p]) / (inputs[p + 1] - inputs[p]));
            }
        }
        return table;
    }

    @Override
    public String getName() {
        return assetName;
    }

    @Override
    public FilterGroup createFilter(Context context) {
        return new FilterGroup() {
            @Override
            protected Bitmap process(Bitmap frame) {
                return apply(frame);
            }
        };
    }

    Bitmap apply(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        // With strength 0.5, a red of 100 whose table value is 140 becomes 120, and strength 0
        // leaves the frame as it was.
        float amount = strength;
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int r = (color >> 16) & 0xff;
            int g = (color >> 8) & 0xff;
            int b = color & 0xff;
            r += Math.round((tables[0][r] - r) * amount);
            g += Math.round((tables[1][g] - g) * amount);
            b += Math.round((tables[2][b] - b) * amount);
            // Alpha stays as in the source pixel.
            pixels[i] = (color & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
