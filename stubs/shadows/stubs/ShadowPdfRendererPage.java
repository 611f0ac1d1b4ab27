/*
 * Gives a page the size and text held by its renderer's shadow and draws them as a plain page.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Stand-in for a PdfRenderer page (see ShadowPdfRenderer): its index and size, drawn as a plain page. */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    /** A text line of the page's contents: font size, position (points from the bottom left), text. */
    private static final Pattern TEXT_LINE = Pattern.compile("([-\\d.]+)\\s+Tf\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+Td\\s*\\(((?:\\\\.|[^\\\\)])*)\\)\\s*Tj");

    private int index;
    private int width;
    private int height;
    private String contents;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        ShadowPdfRenderer document = Shadow.extract(renderer);
        this.index = index;
        this.width = document.pageSizes.get(index)[0];
        this.height = document.pageSizes.get(index)[1];
        this.contents = document.pageContents.get(index);
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /** A plain page: a thin grey frame, its page number and its text lines, scaled to the bitmap. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        // Ignores destClip, transform and renderMode, which the platform applies when rasterising
        // the page.
        Canvas canvas = new Canvas(destination);
        Paint paint = new Paint();
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRect(2, 2, destination.getWidth() - 2, destination.getHeight() - 2, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(destination.getHeight() / 30f);
        canvas.drawText(String.valueOf(index + 1), destination.getWidth() / 2f, destination.getHeight() - destination.getHeight() / 30f, paint);
        float scale = destination.getWidth() / (float) width;
        Matcher line = TEXT_LINE.matcher(contents);
        while (line.find()) {
            paint.setTextSize(Float.parseFloat(line.group(1)) * scale);
            canvas.drawText(line.group(4).replaceAll("\\\\(.)", "$1"), Float.parseFloat(line.group(2)) * scale,
                (height - Float.parseFloat(line.group(3))) * scale, paint);
        }
    }

    /**
     * Does nothing, unlike the platform, where render then throws IllegalStateException.
     */
    @Implementation
    protected void close() {
    }
}
