/*
 * Robolectric tests for the video screens in landscape. VideoTOC lists the videos and passes a tag
 * to VideoPlayer or the whole list to DownloadsTOC. VideoPlayer plays a local file or the stream
 * for a tag. DownloadsTOC fetches and deletes files through VideoDownloadController. The tests
 * treat a file as downloaded when its length equals the size stored in shared preferences under
 * video_file_size plus the tag, and fake that by writing both themselves. Downloads and toasts may
 * land later, so they are polled with waitUntil; dialog button clicks are posted, so the main
 * looper is idled before their effects are checked.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.video;

import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.dialogText;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.rows;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.storeLogin;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.swipe;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.VideoView;
import androidx.recyclerview.widget.RecyclerView;
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.VideoDownloadController;
import com.dalrelix.talrorex.colorsystemandroid.models.Video;
import edu.talrorex.colorsystem.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The land qualifier makes Robolectric resolve layouts and resources for landscape orientation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class VideoTest {

    /**
     * JUnit builds a new instance for each test method, so this initialiser runs storeLogin before
     * every test.
     */
    private final String licenceCode = storeLogin();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Runs before each test so external storage reads as mounted when the activities start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void theListHoldsTheBooksVideosOnceSortedWithTheEndCreditsLastAndOpensThePlayer() {
        ActivityController<VideoTOC> controller = Robolectric.buildActivity(VideoTOC.class).setup();
        VideoTOC toc = controller.get();
        RecyclerView list = toc.findViewById(R.id.videoTOCRecyclerView);
        // rows collects the bound rows' text; End Credits comes last, so the order is not
        // alphabetical, and three rows means each video appears once.
        assertEquals(Arrays.asList("Applying Color", "Levels Explained", "End Credits"), rows(list, R.id.videoTOCRecyclerViewItemTextView));

        // Row 1 is Levels Explained; the extra carries its file tag, with underscores, not its
        // shown title.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent player = shadowOf(toc).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("Levels_Explained", player.getStringExtra("videoFileTag"));

        controller.pause().resume();
        shadowOf(toc).clickMenuItem(R.id.action_segue_to_downloads);
        Intent downloads = shadowOf(toc).getNextStartedActivity();
        assertEquals(DownloadsTOC.class.getName(), downloads.getComponent().getClassName());
        // All three listed videos reach the downloads screen under the same extra key that the
        // downloads helper below fills.
        assertEquals(3, downloads.<Video>getParcelableArrayListExtra("arrayListOfVideo").size());
    }

    /**
     * A null tag leaves the extra out, so the missing-tag path can be tested.
     */
    private VideoPlayer play(String tag) {
        Intent intent = new Intent(context, VideoPlayer.class);
        if (tag != null) {
            intent.putExtra("videoFileTag", tag);
        }
        return Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
    }

    @Test
    public void thePlayerStreamsOrPlaysTheDownloadedFileAndClosesOnErrors() throws Exception {
        VideoPlayer streaming = play("Applying_Color");
        // No file is stored yet, so the player streams from video_url plus the tag and .mp4.
        assertEquals(context.getString(R.string.video_url) + "Applying_Color.mp4",
            shadowOf(streaming.<VideoView>findViewById(R.id.videoPlayerVideoView)).getVideoURIString());

        // Ten bytes on disk and a stored size of 10 make the file count as complete, so the next
        // player gets the local file URI instead of the stream.
        File file = VideoDownloadController.INSTANCE.getVideoFile(context, "Applying_Color");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putLong(context.getString(R.string.video_file_size) + "Applying_Color", 10).commit();
        VideoPlayer local = play("Applying_Color");
        assertEquals(Uri.fromFile(file).toString(), shadowOf(local.<VideoView>findViewById(R.id.videoPlayerVideoView)).getVideoURIString());

        // Calls the VideoView's error listener by hand; the player must then show
        // error_playing_video and delete the local file.
        shadowOf(local.<VideoView>findViewById(R.id.videoPlayerVideoView)).getOnErrorListener().onError(null, 1, 0);
        assertEquals(context.getString(R.string.error_playing_video), dialogText(android.R.id.message));
        assertFalse(file.exists());
        // button2 is the dialog's negative button; its handler runs from a posted message, so the
        // looper is idled before isFinishing is checked.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(local.isFinishing());

        // With no tag extra, the player finishes at once and shows this toast.
        assertTrue(play(null).isFinishing());
        assertEquals("there was a problem sending videoTAG to video player", ShadowToast.getTextOfLatestToast());
    }

    private DownloadsTOC downloads(ArrayList<Video> videos) {
        // setup runs onCreate, and after it the screen has already asked for storage write
        // permission, as the next test checks.
        Intent intent = new Intent(context, DownloadsTOC.class).putParcelableArrayListExtra("arrayListOfVideo", videos);
        ActivityController<DownloadsTOC> controller = Robolectric.buildActivity(DownloadsTOC.class, intent).setup();
        return controller.get();
    }

    @Test
    public void aRowDownloadsItsVideoWhichSwipingDeletes() throws Exception {
        ArrayList<Video> videos = new ArrayList<>(Arrays.asList(new Video("Levels Explained", "Levels_Explained"), new Video("Missing", "Not_On_The_Server")));
        DownloadsTOC screen = downloads(videos);
        // Robolectric records permission requests but never answers them, so the test grants the
        // permission on the application and calls onRequestPermissionsResult itself with request
        // code 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        RecyclerView list = screen.findViewById(R.id.downloadsTOCRecyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.<ImageButton>findViewById(R.id.recyclerViewItemDownloadTocDownloadButton).performClick();
        // Completion is polled on the controller, and the toast is awaited on its own because it
        // can appear later; a stored video's download button is then disabled.
        waitUntil(() -> VideoDownloadController.INSTANCE.isVideoDownloadComplete(context, "Levels_Explained"));
        waitUntil(() -> ("Levels Explained " + context.getString(R.string.video_download_complete_toast)).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerViewItemDownloadTocDownloadButton).isEnabled());
        // a stored video is not downloaded again
        VideoDownloadController.INSTANCE.downloadVideo(false, context, "Levels_Explained", 0);
        // The position argument is 0 and the toast ends with file_already_exists.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(context.getString(R.string.file_already_exists)));

        list.findViewHolderForAdapterPosition(1).itemView.<ImageButton>findViewById(R.id.recyclerViewItemDownloadTocDownloadButton).performClick();
        // The failing row's toast starts with error_downloading_video followed by the video's
        // title, not its tag.
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.error_downloading_video) + "Missing"));

        // Swiping row 0 opens a confirmation dialog, and button1 is its positive button.
        swipe(list, 0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The first idle runs the posted delete so the file is gone.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(VideoDownloadController.INSTANCE.getVideoFile(context, "Levels_Explained").exists());
        // A further idle is needed before row 0 shows its download button enabled again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerViewItemDownloadTocDownloadButton).isEnabled());
    }


    @Test
    public void aDownloadIsCompleteOnlyAtTheStoredSize() throws Exception {
        // Nine bytes against a stored size of 10, so the file is one byte short.
        File file = VideoDownloadController.INSTANCE.getVideoFile(context, "Applying_Color");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[9]);
        }
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putLong(context.getString(R.string.video_file_size) + "Applying_Color", 10).commit();
        assertFalse(VideoDownloadController.INSTANCE.isVideoDownloadComplete(context, "Applying_Color"));
        // 9 of the stored 10 bytes is 90 percent.
        assertEquals(90, VideoDownloadController.INSTANCE.getDownloadPercentage(9, context, "Applying_Color"));
    }

    @Test
    public void downloadsWithoutAListAlertsAndCloses() {
        // Built without an intent, so there is no video list extra and the screen shows
        // problem_loading_videos.
        DownloadsTOC screen = Robolectric.buildActivity(DownloadsTOC.class).setup().get();
        assertEquals(context.getString(R.string.problem_loading_videos), dialogText(android.R.id.message));
        // Clicking the negative button finishes the screen once the looper has run the posted
        // click.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
