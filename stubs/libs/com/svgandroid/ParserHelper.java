/*
 * Stand-in for com.svgandroid.ParserHelper of svg-android (package com.svgandroid), for which no
 * artifact is known or served. Real: a reader of the numbers in SVG path data (pos, skipWhitespace,
 * advance, nextFloat), and parse(), which turns SVG path data ("M143 240c0 50-44 ...z") into an
 * android.graphics.Path.
 */
package com.svgandroid;

import android.graphics.Path;

public class ParserHelper {

    private final CharSequence s;
    private final int n;
    /** Index of the next character to read. */
    public int pos;

    public ParserHelper(CharSequence s, int pos) {
        this.s = s;
        this.pos = pos;
        this.n = s.length();
    }

    private char current() {
        return pos < n ? s.charAt(pos) : '\0';
    }

    /** Moves past spaces, tabs and line breaks. */
    public void skipWhitespace() {
        while (pos < n && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    /** Moves past whitespace and at most one comma, the separators between numbers. */
    public void skipNumberSeparator() {
        skipWhitespace();
        if (current() == ',') {
            pos++;
            skipWhitespace();
        }
    }

    /** Moves one character on. */
    public void advance() {
        pos++;
    }

    /**
     * Reads the number at pos ([+-]digits[.digits][e[+-]digits]) and moves past it and the
     * separator after it. Returns NaN, reading nothing, when no number starts at pos.
     */
    public float nextFloat() {
        skipWhitespace();
        int start = pos;
        int i = pos;
        if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
        int digits = 0;
        while (i < n && Character.isDigit(s.charAt(i))) { i++; digits++; }
        if (i < n && s.charAt(i) == '.') {
            i++;
            while (i < n && Character.isDigit(s.charAt(i))) { i++; digits++; }
        }
        if (digits == 0) return Float.NaN;
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            int e = i + 1;
            if (e < n && (s.charAt(e) == '+' || s.charAt(e) == '-')) e++;
            if (e < n && Character.isDigit(s.charAt(e))) {
                while (e < n && Character.isDigit(s.charAt(e))) e++;
                i = e;
            }
        }
        pos = i;
        float value = Float.parseFloat(s.subSequence(start, i).toString());
        skipNumberSeparator();
        return value;
    }

    /** Reads an arc flag: a single 0 or 1, which may be written without a separator. */
    private boolean nextFlag() {
        skipWhitespace();
        char c = current();
        pos++;
        skipNumberSeparator();
        return c == '1';
    }

    private boolean atNumber() {
        char c = current();
        return c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9');
    }

    /**
     * Appends the SVG path data in value to out: the commands M, L, H, V, C, S, Q, T, A and Z, in
     * absolute (upper case) and relative (lower case) form; numbers after a command repeat it
     * (after M and m as L and l).
     */
    public static void parse(String value, Path out) {
        ParserHelper ph = new ParserHelper(value, 0);
        ph.skipWhitespace();
        char cmd = 0;
        float x = 0, y = 0;          // current point
        float startX = 0, startY = 0; // start of the current subpath
        float ctrlX = 0, ctrlY = 0;   // last control point, for S and T
        char prev = 0;

        while (ph.pos < ph.n) {
            int loopStart = ph.pos;
            if (ph.atNumber()) {
                if (cmd == 0) return; // numbers before any command: not path data
                if (cmd == 'M') cmd = 'L';
                else if (cmd == 'm') cmd = 'l';
                else if (cmd == 'Z' || cmd == 'z') return;
            } else {
                cmd = ph.current();
                ph.advance();
                ph.skipWhitespace();
            }
            boolean rel = Character.isLowerCase(cmd);
            float ox = rel ? x : 0, oy = rel ? y : 0;

            switch (Character.toUpperCase(cmd)) {
                case 'M': {
                    x = ox + ph.nextFloat();
                    y = oy + ph.nextFloat();
                    out.moveTo(x, y);
                    startX = x;
                    startY = y;
                    break;
                }
                case 'L': {
                    x = ox + ph.nextFloat();
                    y = oy + ph.nextFloat();
                    out.lineTo(x, y);
                    break;
                }
                case 'H': {
                    x = ox + ph.nextFloat();
                    out.lineTo(x, y);
                    break;
                }
                case 'V': {
                    y = oy + ph.nextFloat();
                    out.lineTo(x, y);
                    break;
                }
                case 'C': {
                    float x1 = ox + ph.nextFloat(), y1 = oy + ph.nextFloat();
                    float x2 = ox + ph.nextFloat(), y2 = oy + ph.nextFloat();
                    x = ox + ph.nextFloat();
                    y = oy + ph.nextFloat();
                    out.cubicTo(x1, y1, x2, y2, x, y);
                    ctrlX = x2;
                    ctrlY = y2;
                    break;
                }
                case 'S': {
                    // the first control point mirrors the previous curve's second one
                    boolean afterCubic = prev == 'C' || prev == 'S';
                    float x1 = afterCubic ? 2 * x - ctrlX : x, y1 = afterCubic ? 2 * y - ctrlY : y;
                    float x2 = ox + ph.nextFloat(), y2 = oy + ph.nextFloat();
                    x = ox + ph.nextFloat();
                    y = oy + ph.nextFloat();
                    out.cubicTo(x1, y1, x2, y2, x, y);
                    ctrlX = x2;
                    ctrlY = y2;
                    break;
                }
                case 'Q': {
                    float x1 = ox + ph.nextFloat(), y1 = oy + ph.nextFloat();
                    x = ox + ph.nextFloat();
                    y = oy + ph.nextFloat();
                    out.quadTo(x1, y1, x, y);
                    ctrlX = x1;
                    ctrlY = y1;
                    break;
                }
                case 'T': {
                    boolean afterQuad = prev == 'Q' || prev == 'T';
                    float x1 = afterQuad ? 2 * x - ctrlX : x, y1 = afterQuad ? 2 * y - ctrlY : y;
                    x = ox + ph.nextFloat();
                    y = oy + ph.nextFloat();
                    out.quadTo(x1, y1, x, y);
                    ctrlX = x1;
                    ctrlY = y1;
                    break;
                }
                case 'A': {
                    float rx = ph.nextFloat(), ry = ph.nextFloat(), angle = ph.nextFloat();
                    boolean largeArc = ph.nextFlag(), sweep = ph.nextFlag();
                    float ex = ox + ph.nextFloat(), ey = oy + ph.nextFloat();
                    arcTo(out, x, y, rx, ry, angle, largeArc, sweep, ex, ey);
                    x = ex;
                    y = ey;
                    break;
                }
                case 'Z': {
                    out.close();
                    x = startX;
                    y = startY;
                    out.moveTo(x, y);
                    break;
                }
                default:
                    return; // not path data
            }
            prev = Character.toUpperCase(cmd);
            ph.skipWhitespace();
            if (ph.pos == loopStart) return; // a malformed number: nothing more can be read
        }
    }

    /** An SVG elliptical arc from (x0,y0) to (x,y), drawn as cubic curves (SVG 1.1, F.6.5). */
    private static void arcTo(Path out, float x0, float y0, float rx, float ry, float angle,
            boolean largeArc, boolean sweep, float x, float y) {
        if (x0 == x && y0 == y) return;
        if (rx == 0 || ry == 0) {
            out.lineTo(x, y);
            return;
        }
        double phi = Math.toRadians(angle % 360);
        double cos = Math.cos(phi), sin = Math.sin(phi);
        double dx = (x0 - x) / 2.0, dy = (y0 - y) / 2.0;
        double x1 = cos * dx + sin * dy, y1 = -sin * dx + cos * dy;
        double arx = Math.abs(rx), ary = Math.abs(ry);
        double lambda = (x1 * x1) / (arx * arx) + (y1 * y1) / (ary * ary);
        if (lambda > 1) {
            arx *= Math.sqrt(lambda);
            ary *= Math.sqrt(lambda);
        }
        double num = arx * arx * ary * ary - arx * arx * y1 * y1 - ary * ary * x1 * x1;
        double den = arx * arx * y1 * y1 + ary * ary * x1 * x1;
        double coef = Math.sqrt(Math.max(0, num / den)) * (largeArc == sweep ? -1 : 1);
        double cx1 = coef * arx * y1 / ary, cy1 = -coef * ary * x1 / arx;
        double cx = cos * cx1 - sin * cy1 + (x0 + x) / 2.0;
        double cy = sin * cx1 + cos * cy1 + (y0 + y) / 2.0;
        double theta = Math.atan2((y1 - cy1) / ary, (x1 - cx1) / arx);
        double theta2 = Math.atan2((-y1 - cy1) / ary, (-x1 - cx1) / arx);
        double delta = theta2 - theta;
        if (sweep && delta < 0) delta += 2 * Math.PI;
        else if (!sweep && delta > 0) delta -= 2 * Math.PI;

        int segments = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2));
        double step = delta / segments;
        double k = 4.0 / 3.0 * Math.tan(step / 4);
        double t = theta;
        for (int i = 0; i < segments; i++) {
            double c1 = Math.cos(t), s1 = Math.sin(t);
            double c2 = Math.cos(t + step), s2 = Math.sin(t + step);
            // unit-circle control points, then scaled, rotated and moved to the centre
            double[] p = {c1 - k * s1, s1 + k * c1, c2 + k * s2, s2 - k * c2, c2, s2};
            float[] q = new float[6];
            for (int j = 0; j < 6; j += 2) {
                double px = p[j] * arx, py = p[j + 1] * ary;
                q[j] = (float) (cos * px - sin * py + cx);
                q[j + 1] = (float) (sin * px + cos * py + cy);
            }
            if (i == segments - 1) {
                q[4] = x;
                q[5] = y;
            }
            out.cubicTo(q[0], q[1], q[2], q[3], q[4], q[5]);
            t += step;
        }
    }
}
