// Stand-in for html2bitmap, whose WebView draws nothing under Robolectric: the HTML's text is drawn in black on a
// white bitmap of the asked width, lines wrapped to it, text size following the zoom (100 = 16 px), height
// following the lines. It renders at once, so the timeout is never reached; no text renders no bitmap.
package com.izettle.html2bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.izettle.html2bitmap.content.WebViewContent;
import java.util.ArrayList;
import java.util.List;

public class Html2Bitmap {
    private static final int MARGIN = 8;

    private final WebViewContent content;
    private final int bitmapWidth;
    private final int textZoom;

    private Html2Bitmap(WebViewContent content, int bitmapWidth, int textZoom) {
        this.content = content;
        this.bitmapWidth = bitmapWidth;
        this.textZoom = textZoom;
    }

    public Bitmap getBitmap() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(16f * textZoom / 100f);
        List<String> lines = new ArrayList<>();
        for (String paragraph : content.lines()) {
            String rest = paragraph;
            while (!rest.isEmpty()) {
                int end = Math.max(1, paint.breakText(rest, true, bitmapWidth - 2 * MARGIN, null));
                int space = rest.lastIndexOf(' ', end);
                if (end < rest.length() && space > 0) end = space;
                lines.add(rest.substring(0, end));
                rest = rest.substring(end).trim();
            }
        }
        if (lines.isEmpty()) return null;

        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, (int) Math.ceil(lines.size() * lineHeight) + 2 * MARGIN, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), MARGIN, MARGIN - metrics.ascent + i * lineHeight, paint);
        }
        return bitmap;
    }

    public static class Builder {
        private WebViewContent content;
        private int bitmapWidth = 480;
        private int textZoom = 100;

        public Builder setContext(Context context) {
            // The context is dropped: html2bitmap builds its WebView with it, and this stub draws
            // without one.
            return this;
        }

        public Builder setContent(WebViewContent content) {
            this.content = content;
            return this;
        }

        public Builder setBitmapWidth(int bitmapWidth) {
            this.bitmapWidth = bitmapWidth;
            return this;
        }

        public Builder setTextZoom(int textZoom) {
            this.textZoom = textZoom;
            return this;
        }

        public Builder setTimeout(long timeout) {
            return this;
        }

        public Html2Bitmap build() {
            return new Html2Bitmap(content, bitmapWidth, textZoom);
        }
    }
}
