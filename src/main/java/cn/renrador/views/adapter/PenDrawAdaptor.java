package cn.renrador.views.adapter;

/**
 * Turns the samples of one stroke into output groups for ScenePointAdaptor. Each result is
 * {end, x, y, width, pressure, x, y, width, pressure, ...} where end is the index after the last
 * group. The first result after initPoints also carries the starting point; a width of 0 ends the
 * stroke and a negative width marks a group to skip.
 */
public class PenDrawAdaptor {
    private static float lastX, lastY, lastP, baseWidth;
    private static boolean pendingStart;

    public static synchronized void initPoints(float x, float y, float width, float pressure) {
        lastX = x;
        lastY = y;
        lastP = pressure;
        baseWidth = width;
        pendingStart = true;
    }

    /** Pressure-sensitive stroke: the width follows the pressure, 0 ends the stroke. */
    public static synchronized float[] toTrailsAndPredict(float x, float y, float pressure) {
        return output(x, y, width(pressure), pressure, width(lastP < 0 ? pressure : lastP));
    }

    /** Stroke of constant width. */
    public static synchronized float[] toLinesAndPredict(float x, float y, float pressure) {
        return output(x, y, baseWidth, pressure, baseWidth);
    }

    /** The last point again, marked to skip, so the caller can close the stroke there. */
    public static synchronized float[] getLinesAndPredict() {
        return new float[]{5, lastX, lastY, -1, lastP};
    }

    private static float width(float pressure) {
        return pressure <= 0 ? 0 : baseWidth * (0.4f + 0.6f * Math.min(pressure, 1f));
    }

    private static float[] output(float x, float y, float width, float pressure, float startWidth) {
        float[] out = pendingStart ? new float[]{9, lastX, lastY, startWidth, lastP < 0 ? pressure : lastP, x, y, width, pressure}
                : new float[]{5, x, y, width, pressure};
        pendingStart = false;
        lastX = x;
        lastY = y;
        lastP = pressure;
        return out;
    }

    /** Smooths a polyline given as x,y pairs with a 3-point moving average; the ends stay. */
    public static float[] toSpline(float[] xy) {
        float[] out = xy.clone();
        for (int i = 2; i + 3 < xy.length; i += 2) {
            out[i] = (xy[i - 2] + xy[i] + xy[i + 2]) / 3;
            out[i + 1] = (xy[i - 1] + xy[i + 1] + xy[i + 3]) / 3;
        }
        return out;
    }
}
