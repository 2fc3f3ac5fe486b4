/*
 * Stand-in for com.svgandroid.SVGParser of svg-android, for which no artifact is known or served.
 * Hands on to androidsvg (com.caverock.androidsvg, on the class path): the SVG is rendered into a
 * Picture of the given size; svg-android's colour replacement is done on the SVG text, where each
 * #rrggbb of the search colour becomes the replacement colour.
 */
package com.svgandroid;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

public class SVGParser {

    public static SVG getSVGFromInputStream(InputStream in, int width, int height) {
        return parse(read(in), width, height);
    }

    public static SVG getSVGFromResourceWhithSize(Resources resources, int rawId, int width, int height) {
        return getSVGFromInputStream(resources.openRawResource(rawId), width, height);
    }

    public static SVG getSVGFromResourceWhithSize(Resources resources, int rawId, int width, int height, int searchColor, int replaceColor) {
        String text = read(resources.openRawResource(rawId));
        text = Pattern.compile(Pattern.quote(hex(searchColor)), Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(hex(replaceColor));
        return parse(text, width, height);
    }

    private static String hex(int color) {
        return String.format(Locale.ROOT, "#%06x", color & 0xFFFFFF);
    }

    private static SVG parse(String text, int width, int height) {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromString(text).renderToPicture(width, height));
        } catch (SVGParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String read(InputStream in) {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
