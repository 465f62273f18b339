/*
 * Runs the OCR step end to end under Robolectric. FaceLoadingActivity fetches a session from a
 * local VerifyServer, and OCRActivity then opens with a content fragment. The tests drive card
 * taps, the camera page, picture confirm, recognition and the next button, through to
 * FaceCaptureActivity. A Camera shadow hands back a generated JPEG so recognition has a real
 * picture to work on, and the main looper is stepped by hand through idle and await. The picture
 * bytes and ToygerConfig are static and are both reset in setUp, and every tap helper spaces taps
 * more than a second apart in wall-clock time.
 */
package com.veldavan.face.ocr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.ui.Fragment.OCRContentFragment;
import com.veldavan.face.ocr.ui.widget.OcrInfoView;
import com.veldavan.face.ocr.ui.widget.RectMaskView;
import com.veldavan.face.stub.FaceCaptureActivity;
import com.veldavan.face.stub.VerifyServer;
import com.veldavan.face.ui.FaceLoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The OCR step as the program runs it: DTFOcrFacade, OCRActivity, both fragments, the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OCRActivityTest.ShotCamera.class)
public class OCRActivityTest {
    /**
     * The identity number the server answer carries, which recognition is expected to fill into
     * the info view.
     */
    static final String NUM = "11010519491231002X";
    /** The JPEG the camera takes; Robolectric's camera alone gives an empty one. */
    static byte[] shot;

    /**
     * Replaces takePicture so the JPEG callback receives the test's current shot at once; the
     * shutter and raw callbacks are not called.
     */
    @Implements(Camera.class)
    public static class ShotCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(shot, null);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private VerifyServer server;
    private OCRActivity activity;
    private OCRContentFragment content;
    /**
     * Wall-clock time of the previous tap. It is zero before any tap, so the first tap does not
     * wait.
     */
    private long lastTap;

    @Before
    public void setUp() throws Exception {
        ToygerConfig.sConfig = null;
        server = new VerifyServer().start();
        // Result codes reported by the flow are collected in order, so a test can compare the
        // whole list, for example "[Z1008]".
        ToygerConfig.getInstance().setContext(app).setResultCallBack((code, message) -> results.add(code));
        ToygerConfig.getInstance().setZimId("zim-ocr");
        ToygerConfig.getInstance().setNetworkEnv(new NetworkEnv(server.url()));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers cameras for facing 0 and 1, which are back and front in Camera.CameraInfo, so
        // the activity can find both.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Default picture: 400 x 300 with a 120 x 80 card at (40, 70).
        shot = jpeg(400, 300, 40, 70, 120, 80);
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowCamera.clearCameraInfo();
    }

    /** A white picture with a dark card at (x, y), w x h; w = 0 for none. */
    static byte[] jpeg(int width, int height, int x, int y, int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(30, 60, 120));
        // With w = 0 the fill covers nothing and the picture stays plain white.
        g.fillRect(x, y, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A session whose client config has the "ocr" action, run from FaceLoadingActivity; order: protocolOrder. */
    private void start(boolean album, String... order) throws Exception {
        byte[] model = {1, 2, 3};
        // The digest is written as 32 lowercase hex digits. %032x keeps leading zeros that
        // BigInteger's own text would drop, and signum 1 keeps the digest from reading as
        // negative.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(model)));
        // MODEL_FILES maps m.bin to that checksum, and the file is served below as Base64 of the
        // same three bytes, so the two match.
        JSONObject ext = new JSONObject().fluentPut("MODEL_FILES", new JSONObject().fluentPut("m.bin", md5)).fluentPut("OCR_SOURCE_ALBUM_ENABLE", album);
        JSONObject client = new JSONObject().fluentPut("clientExtParamStr", ext.toJSONString())
                .fluentPut("sdkActionList", new JSONArray().fluentAdd(new JSONObject().fluentPut("actionName", "ocr")));
        JSONObject protocol = new JSONObject().fluentPut("token", "t").fluentPut("androidClientConfig", client).fluentPut("docConfig", new JSONObject());
        // protocolOrder is added only when the caller names steps; with no names the protocol has
        // no order.
        server.register("zim-ocr", new JSONObject().fluentPut("protocol", order.length > 0 ? protocol.fluentPut("protocolOrder", order) : protocol)
                .fluentPut("identity", new JSONObject().fluentPut("name", "Zhang San").fluentPut("num", NUM))
                .fluentPut("files", new JSONObject().fluentPut("m.bin", Base64.getEncoder().encodeToString(model))));
        Robolectric.buildActivity(FaceLoadingActivity.class).setup();
        // The loading screen starts the next activity only after its server round trip, so the
        // test polls until one is queued.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OCRActivity.class.getName(), next.getComponent().getClassName());
        // The OCR activity is built from the very intent the loading screen sent, so that intent's
        // extras carry over.
        activity = Robolectric.buildActivity(OCRActivity.class, next).setup().get();
        idle(100);
        // The first fragment is taken as the content fragment, on which some tests call
        // onClickNext directly.
        content = (OCRContentFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs any posted work that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Each round is 10 ms of real sleep plus 10 ms of looper time, and there are up to 500
        // rounds, so about five seconds pass before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private View v(int id) {
        return activity.findViewById(id);
    }

    /** A tap on the card or the next button, past the screen's double-tap window (wall clock). */
    private void tap(View view) throws InterruptedException {
        // Sleeps until 1100 ms have passed since the last tap. For example, a last tap at 5000
        // with now at 5400 gives a 700 ms sleep; before any tap the difference is negative and
        // there is no sleep.
        Thread.sleep(Math.max(0, lastTap + 1100 - System.currentTimeMillis()));
        lastTap = System.currentTimeMillis();
        view.performClick();
        idle(100);
    }

    private void tapCard() throws InterruptedException {
        // The card is the first child of view_photo.
        tap(((ViewGroup) v(R.id.view_photo)).getChildAt(0));
    }

    /** Card tap, then the page's surface comes up and the preview starts. */
    private void openCamera() throws InterruptedException {
        tapCard();
        SurfaceView surface = (SurfaceView) ((ViewGroup) v(R.id.preview_container)).getChildAt(0);
        // Raises a 320 x 470 surface change on the fake holder, as a real surface would after
        // layout, so the page can start its preview and size its mask.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(1, 320, 470);
        idle(100);
    }

    private void shootAndConfirm() throws InterruptedException {
        v(R.id.ocr_do_take_picture).performClick();
        idle(100);
        v(R.id.ocr_take_photo_confirm).performClick();
        // Loading must show straight after confirm, before any looper time passes. The test then
        // waits for recognition to hide it, and the extra second lets any work posted afterwards
        // run.
        assertEquals(View.VISIBLE, v(R.id.view_loading).getVisibility());
        await(() -> v(R.id.view_loading).getVisibility() != View.VISIBLE);
        idle(1000);
    }

    private Bitmap cardPhoto() {
        ImageView photo = (ImageView) ((ViewGroup) ((ViewGroup) v(R.id.view_photo)).getChildAt(0)).getChildAt(0);
        // Null when the card shows no picture, for example after the move to the back side.
        return photo.getDrawable() == null ? null : ((BitmapDrawable) photo.getDrawable()).getBitmap();
    }

    @Test
    public void shootRetakeConfirmShowsTheRecognisedCard() throws Exception {
        start(false);
        openCamera();
        assertEquals(View.VISIBLE, v(R.id.fl_ocr_take_photo_container).getVisibility());
        RectMaskView mask = (RectMaskView) v(R.id.ocr_take_photo_rect_mask);
        // A positive hole width shows that the surface change reached the mask.
        assertTrue(mask.getRectWidth() > 0);

        v(R.id.ocr_do_take_picture).performClick();
        idle(100);
        assertEquals(View.VISIBLE, v(R.id.ocr_taken_picture_img).getVisibility());
        // While a taken picture is shown the mask is fully opaque; retry drops it back to 0.8
        // alpha and enables the shutter again.
        assertEquals(1f, mask.getAlpha(), 0f);
        v(R.id.ocr_take_photo_retry).performClick();
        assertEquals(View.INVISIBLE, v(R.id.ocr_taken_picture_img).getVisibility());
        assertTrue(v(R.id.ocr_do_take_picture).isEnabled());
        assertEquals(0.8f, mask.getAlpha(), 0.001f);

        shootAndConfirm();
        assertEquals(View.INVISIBLE, v(R.id.fl_ocr_take_photo_container).getVisibility());
        OcrInfoView info = (OcrInfoView) v(R.id.view_ocr_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("Zhang San", info.getInfo().name);
        assertEquals(NUM, info.getInfo().num);
        assertTrue(v(R.id.view_ocr_bottom).isEnabled());
        Bitmap card = cardPhoto();
        // The crop should match the 120 x 80 card; the 2-pixel slack allows for JPEG blur at the
        // card's edges.
        assertEquals(120, card.getWidth(), 2);
        assertEquals(80, card.getHeight(), 2);
    }

    @Test
    public void albumImportOffersCameraAndAlbum() throws Exception {
        start(true);
        tapCard();
        View chooser = v(R.id.view_photo_source_choose);
        ViewGroup choices = (ViewGroup) v(R.id.ll_container);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        // In the chooser list, child 0 is the camera and child 1 is the album.
        choices.getChildAt(0).performClick();
        idle(100);
        assertEquals(View.GONE, chooser.getVisibility());
        assertEquals(View.VISIBLE, v(R.id.fl_ocr_take_photo_container).getVisibility());
        // Back on the camera page closes only the page, not the activity.
        activity.onBackPressed();
        idle(1000);
        assertEquals(View.INVISIBLE, v(R.id.fl_ocr_take_photo_container).getVisibility());

        tapCard();
        choices.getChildAt(1).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri uri = Uri.parse("content://media/card.jpg");
        // The album pick is answered with the same JPEG bytes, served through a registered content
        // URI.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(shot));
        shadowOf(activity).receiveResult(pick, OCRActivity.RESULT_OK, new Intent().setData(uri));
        await(() -> v(R.id.view_loading).getVisibility() != View.VISIBLE);
        assertEquals(NUM, ((OcrInfoView) v(R.id.view_ocr_info)).getInfo().num);
        assertEquals(120, cardPhoto().getWidth(), 2);
    }

    @Test
    public void flashIconFollowsTheCameraAndCloseSlidesThePageAway() throws Exception {
        start(false);
        openCamera();
        ImageView icon = (ImageView) v(R.id.ocr_close_shark_img);
        // getCreatedFromResId tells which mipmap the icon was set from; each press of the flash
        // button toggles between the two.
        assertEquals(R.mipmap.dtf_ocr_close_shark, shadowOf(icon.getDrawable()).getCreatedFromResId());
        v(R.id.ocr_take_photo_shark).performClick();
        idle(10);
        assertEquals(R.mipmap.dtf_ocr_open_shark, shadowOf(icon.getDrawable()).getCreatedFromResId());
        v(R.id.ocr_take_photo_shark).performClick();
        idle(10);
        assertEquals(R.mipmap.dtf_ocr_close_shark, shadowOf(icon.getDrawable()).getCreatedFromResId());

        v(R.id.ocr_take_photo_close).performClick();
        // 600 ms lets the page slide out before it counts as hidden, leaving only the content
        // fragment.
        idle(600);
        assertEquals(View.INVISIBLE, v(R.id.fl_ocr_take_photo_container).getVisibility());
        assertEquals(1, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void editedInfoIsCheckedBeforeNext() throws Exception {
        start(false);
        openCamera();
        shootAndConfirm();
        OcrInfoView info = (OcrInfoView) v(R.id.view_ocr_info);
        // Each edit pairs with the toast at the same index: an empty number, a number that differs
        // from NUM only in its last character, an empty name, and a name holding a digit.
        String[][] edits = {{"Zhang San", ""}, {"Zhang San", "110105194912310021"}, {"", NUM}, {"Zhang3", NUM}};
        int[] toasts = {R.string.dtf_ocr_empty_cert_no, R.string.dtf_ocr_invalid_cert_no, R.string.dtf_ocr_empty_cert_name, R.string.dtf_ocr_invalid_cert_name};
        // The stage text staying on the front side shows that each failed check stopped the move.
        for (int i = 0; i < edits.length; i++) {
            info.setInfo(edits[i][0], edits[i][1]);
            tap(v(R.id.view_ocr_bottom));
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(app.getString(R.string.dtf_ocr_stage_front), ((TextView) v(R.id.view_stage)).getText().toString());
        }
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /** The confirm (1) or cancel (0) button of an OcrCommonOverlay. */
    private View button(int overlay, int which) {
        ViewGroup panel = (ViewGroup) ((ViewGroup) v(overlay)).getChildAt(0);
        // An overlay's panel holds its buttons in its third child, with cancel first and confirm
        // second.
        return ((ViewGroup) panel.getChildAt(2)).getChildAt(which);
    }

    @Test
    public void nextGoesFrontBackTransitionThenToTheFaceStep() throws Exception {
        start(false);
        openCamera();
        shootAndConfirm();
        // Next on the front side resets the screen for the back: info hidden, button disabled and
        // card picture cleared.
        tap(v(R.id.view_ocr_bottom));
        assertEquals(app.getString(R.string.dtf_ocr_stage_back), text(R.id.view_stage));
        assertEquals(View.INVISIBLE, v(R.id.view_ocr_info).getVisibility());
        assertFalse(v(R.id.view_ocr_bottom).isEnabled());
        assertNull(cardPhoto());

        openCamera();
        assertEquals(app.getString(R.string.dtf_ocr_take_photo_back_tips), text(R.id.ocr_take_photo_rect_frame_tips));
        shootAndConfirm();
        assertEquals(app.getString(R.string.dtf_ocr_next_step), text(R.id.view_ocr_bottom));
        tap(v(R.id.view_ocr_bottom));
        assertEquals(View.VISIBLE, v(R.id.view_liveness_guide).getVisibility());
        assertEquals(View.GONE, v(R.id.ll_ocr_guide).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.view_loading).getVisibility());
        // The loading view's second child holds its message.
        assertEquals(app.getString(R.string.dtf_ocr_face_guid_loading), ((TextView) ((ViewGroup) v(R.id.view_loading)).getChildAt(1)).getText().toString());
        idle(10);
        assertTrue(activity.isFinishing());
        Intent face = shadowOf(app).getNextStartedActivity();
        assertEquals(FaceCaptureActivity.class.getName(), face.getComponent().getClassName());
        // A second next after the hand-off starts nothing more, so the face step is opened only
        // once.
        content.onClickNext();
        idle(10);
        assertNull(shadowOf(app).getNextStartedActivity());
        Robolectric.buildActivity(FaceCaptureActivity.class, face).setup();
        // Building FaceCaptureActivity from the sent intent makes it report its success code,
        // which must be the only result of the flow.
        assertEquals("[" + FaceCaptureActivity.SUCCESS_CODE + "]", results.toString());
    }

    @Test
    public void unreadablePictureShowsThePhotoRequiredOverlay() throws Exception {
        // There is no card at all, so recognition has nothing to find.
        shot = jpeg(400, 300, 0, 0, 0, 0);
        start(false);
        openCamera();
        shootAndConfirm();
        assertEquals(View.VISIBLE, v(R.id.view_require_overlay).getVisibility());
        assertEquals(app.getString(R.string.dtf_ocr_photo_failed), ((TextView) ((ViewGroup) ((ViewGroup) v(R.id.view_require_overlay)).getChildAt(0)).getChildAt(1)).getText().toString());
        assertNull(cardPhoto());
        assertFalse(v(R.id.view_ocr_bottom).isEnabled());
        // Confirm on the photo-required overlay opens the camera page again.
        button(R.id.view_require_overlay, 1).performClick();
        idle(100);
        assertEquals(View.INVISIBLE, v(R.id.view_require_overlay).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.fl_ocr_take_photo_container).getVisibility());
    }

    @Test
    public void refusedSessionShowsTheMessageBoxWhoseOkEndsTheFlow() throws Exception {
        start(false);
        // The id is switched to an unregistered one after loading, so the recognition request is
        // refused; the expected code is Z6001.
        ToygerConfig.getInstance().setZimId("zim-gone");
        openCamera();
        shootAndConfirm();
        assertEquals(View.VISIBLE, v(R.id.common_overlay).getVisibility());
        // This message box hides its cancel button and offers only OK.
        assertEquals(View.GONE, button(R.id.common_overlay, 0).getVisibility());
        assertTrue(((TextView) ((ViewGroup) ((ViewGroup) v(R.id.common_overlay)).getChildAt(0)).getChildAt(1)).getText().toString().contains("Z6001"));
        button(R.id.common_overlay, 1).performClick();
        assertEquals("[Z6001]", results.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheContentScreenAsksAndOkEndsTheFlow() throws Exception {
        start(false);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, v(R.id.common_overlay).getVisibility());
        // Cancel only hides the box. OK then reports Z1008 and finishes the activity.
        button(R.id.common_overlay, 0).performClick();
        assertEquals(View.INVISIBLE, v(R.id.common_overlay).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        button(R.id.common_overlay, 1).performClick();
        assertEquals("[Z1008]", results.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmCropsThePictureToTheMaskHole() throws Exception {
        // the card runs past the hole's right and bottom edges, so the hole's edges end it
        shot = jpeg(400, 300, 40, 70, 360, 230);
        start(false);
        openCamera();
        RectMaskView mask = (RectMaskView) v(R.id.ocr_take_photo_rect_mask);
        // Maps the hole's right and bottom edges from mask pixels to picture pixels. For example,
        // a right edge at 0.9 of the mask width gives 360 in the 400-wide picture.
        int right = Math.round((mask.getRectLeft() + mask.getRectWidth()) / mask.getWidth() * 400);
        int bottom = Math.round((mask.getRectTop() + mask.getRectHeigth()) / mask.getHeight() * 300);
        assertTrue(right < 400 && bottom < 300);
        shootAndConfirm();
        // The card starts at (40, 70) inside the hole, so the crop runs from there to the hole's
        // edges; 1 pixel of slack allows for rounding.
        assertEquals(right - 40, cardPhoto().getWidth(), 1);
        assertEquals(bottom - 70, cardPhoto().getHeight(), 1);
    }

    @Test
    public void cardTapsWithinASecondOfTheLastOneAreDropped() throws Exception {
        start(false);
        tapCard();
        activity.onBackPressed();
        // The click below comes right after the first tap with no wall-clock wait, so it falls
        // inside the one-second window and is dropped. tapCard then waits out the window and opens
        // the page.
        idle(600);
        ((ViewGroup) v(R.id.view_photo)).getChildAt(0).performClick();
        idle(100);
        assertEquals(View.INVISIBLE, v(R.id.fl_ocr_take_photo_container).getVisibility());
        tapCard();
        assertEquals(View.VISIBLE, v(R.id.fl_ocr_take_photo_container).getVisibility());
    }

    @Test
    public void nextWaitsUntilTheSideIsRecognised() throws Exception {
        start(false);
        ((OcrInfoView) v(R.id.view_ocr_info)).setInfo("Zhang San", NUM);
        // Info is filled in but no side has been recognised, so next does nothing: no toast, and
        // the stage stays on the front.
        content.onClickNext();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.dtf_ocr_stage_front), text(R.id.view_stage));
    }

    /** The camera page stays shut until the CAMERA ask that just went out is granted. */
    private void grantTheCameraAsk() {
        assertEquals(View.INVISIBLE, v(R.id.fl_ocr_take_photo_container).getVisibility());
        String[] camera = {Manifest.permission.CAMERA};
        // The last request must be for CAMERA. Granting it through the activity's result handler
        // then opens the page.
        assertEquals(camera[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(OCRActivity.PERMISSION_REQUEST_CODE, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
        assertEquals(View.VISIBLE, v(R.id.fl_ocr_take_photo_container).getVisibility());
    }

    @Test
    public void cameraPermissionIsAskedOnTapAndItsAnswerForwarded() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start(false);
        tapCard();
        grantTheCameraAsk();
        // A later denial is still forwarded and ends the flow with Z1019.
        activity.onRequestPermissionsResult(OCRActivity.PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("[Z1019]", results.toString());
    }

    @Test
    public void okOnWhyAPhotoAsksForTheCameraFirst() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start(false);
        ((ViewGroup) v(R.id.view_photo)).getChildAt(1).performClick();
        // Child 1 of view_photo opens the overlay explaining why a photo is needed; its confirm
        // must first ask for the camera.
        button(R.id.view_require_overlay, 1).performClick();
        idle(100);
        grantTheCameraAsk();
    }

    /** A host layout without the source chooser: with album import on, OK falls back to the camera as the card tap does. */
    @Test
    public void okOnWhyAPhotoOpensTheCameraWhenTheLayoutHasNoSourceChooser() throws Exception {
        // Before OCRActivity is created, a lifecycle callback sets an inflater factory. The
        // factory swaps any view whose class name ends in PhotoSourceChooseOverlay for a plain
        // FrameLayout, and every other name falls through to normal inflation.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActivityPreCreated") && args[0] instanceof OCRActivity) {
                        ((OCRActivity) args[0]).getLayoutInflater().setFactory((name, context, attrs) ->
                                name.endsWith("PhotoSourceChooseOverlay") ? new FrameLayout(context) : null);
                    }
                    return null;
                }));
        start(true);
        ((ViewGroup) v(R.id.view_photo)).getChildAt(1).performClick();
        button(R.id.view_require_overlay, 1).performClick();
        idle(100);
        assertEquals(View.VISIBLE, v(R.id.fl_ocr_take_photo_container).getVisibility());
    }

    @Test
    public void aDocumentStepGoesOnThroughTheNextProtocol() throws Exception {
        // With docConfig first, the OCR step runs on it. After both sides, next moves the protocol
        // on to androidClientConfig and starts the face step.
        start(false, "docConfig", "androidClientConfig");
        for (int side = 0; side < 2; side++) {
            openCamera();
            shootAndConfirm();
            tap(v(R.id.view_ocr_bottom));
        }
        idle(10);
        assertEquals("androidClientConfig", ToygerConfig.getInstance().getClientProtocolContent().getCurrentProtocolName());
        assertEquals(FaceCaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
