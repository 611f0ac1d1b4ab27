package stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for PdfRenderer under Robolectric, which has none (pdfium is a device library):
 * registered in robolectric.properties, it reads the page count and each page's size (its
 * MediaBox, in points) and its contents from the file, so the app's own page handling runs; its
 * pages (ShadowPdfRendererPage) draw plain, with their text lines.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final Pattern CONTENTS = Pattern.compile("/Contents\\s+(\\d+)\\s+0\\s+R");

    @RealObject
    private PdfRenderer realRenderer;
    final List<int[]> pageSizes = new ArrayList<>();
    final List<String> pageContents = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is not closed: the descriptor stays the caller's, as with the real renderer.
        InputStream in = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        String text = bytes.toString(StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF document");
        }
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            int end = text.indexOf("endobj", page.end());
            String object = text.substring(text.lastIndexOf(" obj", page.start()) + 1, end < 0 ? text.length() : end);
            Matcher contents = CONTENTS.matcher(object);
            int stream = contents.find() ? text.indexOf("\n" + contents.group(1) + " 0 obj") : -1;
            pageContents.add(stream < 0 ? "" : text.substring(stream, text.indexOf("endobj", stream)));
            Matcher box = MEDIA_BOX.matcher(object);
            if (!box.find()) {
                box = MEDIA_BOX.matcher(text);
                if (!box.find()) {
                    throw new IOException("a page has no size");
                }
            }
            pageSizes.add(new int[] {
                Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))});
        }
        if (pageSizes.isEmpty()) {
            throw new IOException("the document has no pages");
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    /**
     * Only the index is checked here; the real renderer also throws IllegalStateException if
     * another page is still open, or if the renderer is closed.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    /**
     * Empty here. The real close releases the renderer and closes the descriptor it took, and
     * later calls then throw IllegalStateException; here they keep working.
     */
    @Implementation
    protected void close() {
    }
}
