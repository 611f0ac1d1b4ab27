/*
 * Stands in for CameraView under Robolectric. Here destroy is also empty, whereas the library's
 * destroy tears down its camera engine.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for CameraView under Robolectric, which has no camera device: registered in
 * robolectric.properties, it opens and closes nothing, and a snapshot hands the view's listeners a
 * plain picture (a solid grey JPEG of the view's size) so that the app's own picture handling runs.
 */
@Implements(CameraView.class)
public class ShadowCameraView extends ShadowViewGroup {

    @RealObject
    private CameraView realView;

    @Implementation
    protected void open() {
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected void takePictureSnapshot() {
        int width = Math.max(realView.getWidth(), 1);
        int height = Math.max(realView.getHeight(), 1);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        PictureResult.Stub stub = ReflectionHelpers.callConstructor(PictureResult.Stub.class);
        stub.isSnapshot = true;
        stub.size = new Size(width, height);
        // Facing is always BACK here, whatever the view is set to; the library reports the facing
        // actually in use.
        stub.facing = Facing.BACK;
        stub.format = PictureFormat.JPEG;
        stub.data = jpeg.toByteArray();
        PictureResult result = ReflectionHelpers.callConstructor(PictureResult.class, ClassParameter.from(PictureResult.Stub.class, stub));
        List<CameraListener> listeners = ReflectionHelpers.getField(realView, "mListeners");
        for (CameraListener listener : new ArrayList<>(listeners)) {
            listener.onPictureTaken(result);
        }
    }
}
