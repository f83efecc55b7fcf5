/*
 * Draws the chrome of the app's canvases: header and footer bars, a name and position box, a
 * vertical slider, info and hint labels, and a progress bar. Each method reads the shared AppState
 * style fields at call time. When flatStyle is set it fills with a single colour; otherwise it
 * uses a banded gradient from fillGradient, or fillGradientPixels for boxes that keep their alpha.
 * getBarHeight links the pieces: header, footer, slider, info line and hint all place themselves
 * by it, so a different font height moves every bar. The class only draws and keeps no state
 * beyond its font.
 */
package app.image;

import Main.AppState;
import Main.PPM;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BarRenderer {

    /**
     * Every text width and getBarHeight come from this font, so bars and boxes scale with the
     * device's small system font.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * Fills a getBarHeight-tall strip at the bottom of the clip. It writes leftText flush left and
     * rightText flush right, 2 px in from the edges; a null text is skipped.
     */
    public static void drawFooter(Graphics graphic, String leftText, String rightText) {
        final int canvasHeight = graphic.getClipHeight();
        // The fills start at footerY - 1 and are (canvasHeight - footerY) + 1 tall, which is
        // exactly getBarHeight rows ending at the clip bottom. For example, with clip height 320
        // and bar height 14, footerY is 307 and the fill covers rows 306 to 319.
        final int footerY = (canvasHeight - getBarHeight()) + 1;
        final int canvasWidth = graphic.getClipWidth();
        // Places the text near the middle of the strip. With the numbers above and a font height
        // of 12, textY is (307 + 321 - 12) / 2 = 308, so the text occupies rows 308 to 319.
        final int textY = ((footerY + canvasHeight + 1) - font.getHeight()) / 2;
        
        // There are three fills: a flat colour; for a non-zero theme, a gradient from
        // gradientStart at the top to gradientEnd at the bottom; and for theme 0, the reversed
        // gradient with ImageOps.drawGradient drawn over the same rectangle.
        if (AppState.flatStyle) {
            graphic.setColor(AppState.gradientStart);
            graphic.fillRect(0, footerY - 1, canvasWidth, (canvasHeight - footerY) + 1);
        } else if (AppState.flatStyle || AppState.theme != 0) {
            fillGradient(graphic, AppState.gradientStart, AppState.gradientEnd,
                         0, footerY - 1, canvasWidth, (canvasHeight - footerY) + 1);
        } else {
            fillGradient(graphic, AppState.gradientEnd, AppState.gradientStart,
                         0, footerY - 1, canvasWidth, (canvasHeight - footerY) + 1);
            int[] gradientColors = {AppState.gradientStart, AppState.gradientEnd};
            imaging.ImageOps.drawGradient(graphic, gradientColors, 0, footerY - 1, canvasWidth, (canvasHeight - footerY) + 1);
        }

        // The text colour is set only after the fill, because fillGradient leaves the last band's
        // colour in the Graphics context.
        graphic.setColor(16777215);
        graphic.setFont(font);
        if (leftText != null) {
            graphic.drawString(leftText, 2, textY, Graphics.TOP | Graphics.LEFT);
        }
        if (rightText != null) {
            graphic.drawString(rightText, canvasWidth - 2, textY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Fills a strip one row taller than the footer at the top of the clip and centres headerText 2
     * px below the top. Its gradient runs from gradientEnd at the top to gradientStart at the
     * bottom. With a non-zero theme this mirrors the footer, so both outer edges share
     * gradientEnd.
     */
    public static void drawHeader(Graphics graphic, String headerText) {
        final int canvasWidth = graphic.getClipWidth();
        final int headerHeight = getBarHeight() + 1;
        
        if (AppState.flatStyle) {
            graphic.setColor(AppState.gradientEnd);
            graphic.fillRect(0, 0, canvasWidth, headerHeight);
        } else if (AppState.flatStyle || AppState.theme != 0) {
            fillGradient(graphic, AppState.gradientEnd, AppState.gradientStart,
                         0, 0, canvasWidth, headerHeight);
        } else {
            fillGradient(graphic, AppState.gradientEnd, AppState.gradientStart,
                         0, 0, canvasWidth, headerHeight);
            int[] gradientColors = {AppState.gradientEnd, AppState.gradientStart};
            imaging.ImageOps.drawGradient(graphic, gradientColors, 0, 0, canvasWidth, headerHeight);
        }

        graphic.setColor(16777215);
        graphic.setFont(font);
        if (headerText != null) {
            graphic.drawString(headerText, canvasWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The footer gets "" as its left text, so only footerText shows, flush right.
     */
    public static void drawBars(Graphics graphic, String headerText, String footerText) {
        drawHeader(graphic, headerText);
        drawFooter(graphic, "", footerText);
    }

    /**
     * Draws two boxes flush with the right edge: the name box outermost and the index:total box to
     * its left. Appending "H" pads each box by one glyph, and a null name still reserves the
     * width of "nullH".
     */
    public static void drawHeaderWithPosition(Graphics graphic, String currentName, int currentIndex, int totalCount) {
        final int fontHeight = font.getHeight();
        final int labelWidth = font.stringWidth(currentName + "H");
        final int positionWidth = font.stringWidth("" + currentIndex + ":" + totalCount + "H");
        final int clipWidth = graphic.getClipWidth();
        
        int infoColor1 = imaging.ImageCache.infoColorA;
        if (AppState.flatStyle) {
            graphic.setColor(infoColor1);
            // The name box runs from clipWidth - labelWidth to the right edge, starting one pixel
            // down and one font height tall.
            graphic.fillRect(clipWidth - labelWidth, 1, labelWidth, fontHeight);
        } else {
            // With both colours equal, fillGradientPixels gives a solid box that keeps
            // infoColorA's alpha, which fillRect through setColor(int) would ignore.
            fillGradientPixels(graphic, infoColor1, infoColor1, clipWidth - labelWidth, 1, labelWidth, fontHeight);
        }
        
        // Both texts are right-anchored 2 px inside their boxes. The position text is shifted left
        // by labelWidth, so it ends 2 px before the name box begins.
        final int positionX = clipWidth - 2;
        int infoColor2 = imaging.ImageCache.infoColorB;
        if (AppState.flatStyle) {
            graphic.setColor(infoColor2);
            graphic.fillRect(clipWidth - labelWidth - positionWidth, 1, positionWidth, fontHeight);
        } else {
            fillGradientPixels(graphic, infoColor2, infoColor2, clipWidth - labelWidth - positionWidth, 1, positionWidth, fontHeight);
        }

        graphic.setFont(font);
        if (currentName != null) {
            // Each text is drawn twice: first in colour 0 at the anchor, then in the text colour
            // one pixel right and down, so a dark edge shows up and to the left.
            graphic.setColor(0);
            graphic.drawString(currentName, positionX, 0, Graphics.TOP | Graphics.RIGHT);
            graphic.setColor(16777215);
            graphic.drawString(currentName, positionX + 1, 1, Graphics.TOP | Graphics.RIGHT);
        }
        
        graphic.setColor(0);
        graphic.drawString("" + currentIndex + ":" + totalCount, positionX - labelWidth, 0, Graphics.TOP | Graphics.RIGHT);
        graphic.setColor(16777215);
        graphic.drawString("" + currentIndex + ":" + totalCount, positionX - labelWidth + 1, 1, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws a vertical track one twentieth of the canvas wide, with its right side one track width
     * in from the right edge. It sits between the header and footer with a canvasHeight/40 margin,
     * and fills from the bottom in proportion to position / maxPositions, so maxPositions must be
     * non-zero.
     */
    public static void drawSlider(Graphics graphic, int position, int maxPositions) {
        final int canvasWidth = graphic.getClipWidth();
        final int canvasHeight = graphic.getClipHeight();
        final int barHeight = getBarHeight();
        
        final int barWidth = canvasWidth / 20;
        // Subtracting both bars and canvasHeight/20 leaves a canvasHeight/40 margin above and
        // below. For a 240x320 canvas with bar height 14, barWidth is 12 and trackHeight is 320 -
        // 28 - 16 = 276.
        final int trackHeight = canvasHeight - barHeight * 2 - canvasHeight / 20;
        
        graphic.setColor(0);
        // The outline sits one pixel outside the filled area on every side.
        graphic.drawRect(canvasWidth - barWidth * 2 - 1, barHeight + canvasHeight / 40 - 1, barWidth + 1, trackHeight + 1);
        
        // For example, position 3 of 10 on a 276 px track gives 828 / 10 = 82 px. The fill starts
        // 276 - 82 below the track top and is 82 px tall, so it grows upward from the bottom.
        final int scrollPosition = position * trackHeight / maxPositions;
        fillGradient(graphic, AppState.gradientStart, AppState.gradientEnd,
                     canvasWidth - barWidth * 2, (barHeight + canvasHeight / 40) + (trackHeight - scrollPosition),
                     barWidth, trackHeight - (trackHeight - scrollPosition));
    }

    /**
     * value1 and value2 must be non-null because equals is called on them. The label sits one bar
     * height above the value row at y.
     */
    public static void drawInfoLine(Graphics g, String label, String value1, String value2, int unused, int y) {
        final int fontHeight = font.getHeight();
        final int labelWidth = font.stringWidth(label + "H");
        // The value box starts at x 0 on row y and spans both values, the separating space and one
        // padding glyph.
        final int totalWidth = font.stringWidth("" + value1 + " " + value2 + "H");
        
        if (AppState.flatStyle) {
            g.setColor(-1875681634);
            g.fillRect(0, y, totalWidth, fontHeight);
        } else {
            // The box fades from the fixed colour to its clampArgb-darkened form. Because it is
            // drawn through drawRGB, the alpha of both colours takes effect.
            fillGradientPixels(g, -1875681634, clampArgb(-1875681634, -64), 0, y, totalWidth, fontHeight);
        }
        
        g.setColor(0);
        g.setFont(font);
        if (label != null) {
            if (AppState.flatStyle) {
                g.setColor(-1872597912);
                // The label box is as wide as the label plus one glyph and sits one bar height
                // above the value row.
                g.fillRect(0, y - getBarHeight(), labelWidth, fontHeight);
                g.setColor(0);
            } else {
                fillGradientPixels(g, -1872597912, clampArgb(-1872597912, -64), 0, y - getBarHeight(), labelWidth, fontHeight);
            }
            g.drawString(label, 5, y - getBarHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (!value1.equals("")) {
            g.drawString(value1, 5, y, Graphics.TOP | Graphics.LEFT);
        }
        if (!value2.equals("")) {
            // value2 begins after value1's width plus one glyph, so the two values are separated
            // by about one glyph.
            g.drawString(value2, 5 + font.stringWidth(value1 + "H"), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws up to three labels in a row on one box. The row is centred horizontally and starts two
     * bar heights above the clip bottom.
     */
    public static void drawHint(Graphics g, String label1, String label2, String label3) {
        final int fontHeight = font.getHeight();
        final int labelWidth1 = label1.equals("") ? 0 : font.stringWidth(label1 + "H");
        final int labelWidth2 = label2.equals("") ? 0 : font.stringWidth(label2 + "H");
        // label1, label2 and label3 must be non-null. Empty labels add no width, so the remaining
        // ones stay centred and each follows the last one drawn. The backing box starts 5 px left
        // of the text.
        int totalWidth = label1.equals("") ? 0 : labelWidth1;
        totalWidth += label2.equals("") ? 0 : labelWidth2;
        final int labelWidth3 = label3.equals("") ? 0 : font.stringWidth(label3 + "H");
        totalWidth += labelWidth3;
        // For example, with clip width 240 and label widths 40, 0 and 30, totalWidth is 70 and
        // startX is 120 - 35 = 85. The box then spans 80 to 150.
        int startX = g.getClipWidth() / 2 - totalWidth / 2;
        final int startY = g.getClipHeight() - getBarHeight() * 2;
        
        if (AppState.flatStyle) {
            g.setColor(AppState.gradientStart);
            g.fillRect(startX - 5, startY, totalWidth, fontHeight);
        } else {
            fillGradient(g, AppState.gradientStart, 5156826, startX - 5, startY, totalWidth, fontHeight);
        }
        
        g.setColor(0);
        g.setFont(font);
        if (label1 != null) {
            g.drawString(label1, startX, startY, Graphics.TOP | Graphics.LEFT);
        }
        // When label1 is empty, labelWidth1 is 0, so label2 starts where label1 would have.
        startX += labelWidth1;
        if (!label2.equals("")) {
            g.drawString(label2, startX, startY, Graphics.TOP | Graphics.LEFT);
        }
        if (!label3.equals("")) {
            g.drawString(label3, startX + labelWidth2, startY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * When total is non-zero, draws a band percent/total of the clip width wide and
     * canvasHeight/16 tall, starting canvasHeight/16 below the middle, with the percentage text on
     * it. statusText ends at mid-height. For example, percent 30 of total 120 on a 240 px clip
     * gives a 60 px band labelled "25%".
     */
    public static void drawProgress(Graphics graphic, int percent, int total, String statusText) {
        final int canvasWidth = graphic.getClipWidth();
        final int canvasHeight = graphic.getClipHeight();
        
        if (total != 0) {
            final int progressWidth = percent * canvasWidth / total;
            final int progressY = (canvasHeight / 2) + (canvasHeight / 16);
            
            if (AppState.flatStyle) {
                graphic.setColor(AppState.gradientEnd);
                graphic.fillRect(0, progressY, progressWidth, canvasHeight / 16);
            } else {
                fillGradient(graphic, AppState.gradientStart, AppState.gradientEnd, 0, progressY, progressWidth, canvasHeight / 16);
            }
            
            graphic.setColor(AppState.percentShadowColor);
            // The shadow colour is drawn first, one pixel down and right, under the main text.
            graphic.drawString("" + (percent * 100 / total) + "%", (canvasWidth / 2) + 1, progressY + 1, Graphics.TOP | Graphics.HCENTER);
            graphic.setColor(AppState.percentColor);
            graphic.drawString("" + (percent * 100 / total) + "%", canvasWidth / 2, progressY, Graphics.TOP | Graphics.HCENTER);
        }
        
        if (statusText != null && !statusText.equals("")) {
            graphic.setColor(AppState.percentShadowColor);
            graphic.drawString(statusText, (canvasWidth / 2) + 1, (canvasHeight / 2) + 1, Graphics.BOTTOM | Graphics.HCENTER);
            graphic.setColor(AppState.percentColor);
            // The status text ends at mid-height, just above the bar.
            graphic.drawString(statusText, canvasWidth / 2, canvasHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public static int getImageWidth() {
        return PPM.instance.placeholderImage.getWidth();
    }

    // Darkens every ARGB channel by 64, clamped to 0..255
    private static int clampArgb(int argb, int delta) {
        // Worked example: 0x80FF2010 becomes alpha 64, red 191, green 0 and blue 0 after clamping,
        // which gives 0x40BF0000.
        int blue = (argb & 255) - 64;
        int green = (argb >> 8 & 255) - 64;
        int red = (argb >> 16 & 255) - 64;
        // The unsigned shift keeps alpha in 0..255 even when the colour's top bit is set.
        int alpha = (argb >>> 24) - 64;
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        if (red < 0) {
            red = 0;
        } else if (red > 255) {
            red = 255;
        }
        if (blue < 0) {
            blue = 0;
        } else if (blue > 255) {
            blue = 255;
        }
        if (green < 0) {
            green = 0;
        } else if (green > 255) {
            green = 255;
        }
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Splits the rectangle into horizontal bands and fills each with a colour interpolated
     * linearly. Band 0 at the top gets color1 and the last band at the bottom gets color2.
     * setColor(r, g, b) takes no alpha, so the alpha bits of both colours have no effect.
     */
    public static void fillGradient(Graphics g, int color1, int color2, int x, int y, int width, int height) {
        final int red1 = color1 >> 16 & 0xFF;
        final int green1 = color1 >> 8 & 0xFF;
        final int blue1 = color1 & 0xFF;
        final int red2 = color2 >> 16 & 0xFF;
        final int green2 = color2 >> 8 & 0xFF;
        final int blue2 = color2 & 0xFF;
        
        // There is about one band per three rows, with at least 8 bands: height 30 gives 10 bands
        // and height 12 gives 8. A negative height still yields a positive band count.
        int steps = height / 3;
        if (steps < 0) {
            steps = -steps;
        }
        if (steps < 8) {
            steps = 8;
        }
        
        for (int i = steps - 1; i >= 0; i--) {
            // Band edges use integer division. For height 12 and 8 bands they fall at 0, 1, 3, 4,
            // 6, 7, 9, 10 and 12.
            final int top = i * height / steps + y;
            final int bottom = (i + 1) * height / steps + y;
            // When the height is smaller than the band count, for example 5 rows and 8 bands, some
            // bands round to zero rows and are skipped.
            if (top != bottom) {
                // steps is at least 8, so steps - 1 is never zero. For red going from 0 to 255
                // over 8 bands, band 3 gets 3 * 255 / 7 = 109.
                final int r = i * (red2 - red1) / (steps - 1) + red1;
                final int gValue = i * (green2 - green1) / (steps - 1) + green1;
                final int b = i * (blue2 - blue1) / (steps - 1) + blue1;
                g.setColor(r, gValue, b);
                g.fillRect(x, top, width, bottom - top);
            }
        }
    }

    /**
     * One pixel of padding above and below the font.
     */
    public static int getBarHeight() {
        return font.getHeight() + 2;
    }

    /**
     * Uses the same banding as fillGradient, but it also interpolates alpha. Each band is drawn
     * with drawRGB and processAlpha set to true, so translucent colours blend with what is already
     * on screen.
     */
    private static void fillGradientPixels(Graphics g, int color1, int color2, int x, int y, int width, int height) {
        final int alpha1 = color1 >>> 24;
        final int red1 = color1 >> 16 & 0xFF;
        final int green1 = color1 >> 8 & 0xFF;
        final int blue1 = color1 & 0xFF;
        final int alpha2 = color2 >>> 24;
        final int red2 = color2 >> 16 & 0xFF;
        final int green2 = color2 >> 8 & 0xFF;
        final int blue2 = color2 & 0xFF;
        
        int steps = height / 3;
        if (steps < 0) {
            steps = -steps;
        }
        if (steps < 8) {
            steps = 8;
        }
        
        for (int i = steps - 1; i >= 0; i--) {
            final int top = i * height / steps + y;
            final int bottom = (i + 1) * height / steps + y;
            if (top != bottom) {
                // A fresh array of width times band height is allocated for each band, and every
                // pixel in it gets that band's single colour.
                final int[] pixels = new int[width * (bottom - top)];
                for (int j = 0; j < pixels.length; j++) {
                    final int a = (i * (alpha2 - alpha1) / (steps - 1) + alpha1) << 24;
                    final int r = (i * (red2 - red1) / (steps - 1) + red1) << 16;
                    final int gValue = (i * (green2 - green1) / (steps - 1) + green1) << 8;
                    final int b = i * (blue2 - blue1) / (steps - 1) + blue1;
                    pixels[j] = a | r | gValue | b;
                }
                g.drawRGB(pixels, 0, width, x, top, width, bottom - top, true);
            }
        }
    }
}
