/*
 * Runs FaceLoadingActivity end to end under Robolectric against a local VerifyServer. setUp resets
 * the ToygerConfig singleton, points it at the server and records each result code reported. Each
 * test registers a session and builds the activity with start. Helpers answer permission requests,
 * follow started activities, press dialog buttons and reach the guide page's JavaScript bridge.
 * They poll with until, because the session fetch and model download complete only after the main
 * looper has run several times. A test ends either when the next step's activity is started or
 * when endsWith sees the single code the flow reported.
 */
package com.veldavan.face.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.baseverify.R;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.stub.FaceCaptureActivity;
import com.veldavan.face.stub.NfcReadActivity;
import com.veldavan.face.stub.VerifyServer;
import com.veldavan.face.ui.widget.ToygerWebView;
import com.veldavan.face.utils.ModelDownloadUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FaceLoadingActivityTest {
    /**
     * Served as the session's m.bin, so the default digest in face is the MD5 of these three
     * bytes.
     */
    private static final byte[] MODEL = {1, 2, 3};
    private static final String GUIDE = "https://guide.test/face";
    /**
     * A thread-safe list, because the result callback may add codes while until is polling from
     * the test thread.
     */
    private final List<String> codes = new CopyOnWriteArrayList<>();
    private Application app;
    private VerifyServer server;
    private FaceLoadingActivity activity;

    @Before
    public void setUp() {
        // Clearing the singleton makes getInstance build a fresh config, so no zim id, callback or
        // message-box flag carries over between tests.
        ToygerConfig.sConfig = null;
        app = RuntimeEnvironment.getApplication();
        server = new VerifyServer().start();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera 0 as front-facing so the flow finds a front camera;
        // noFrontCameraEndsWithZ1018 clears this to get Z1018.
        ShadowCamera.addCameraInfo(0, front);
        ToygerConfig config = ToygerConfig.getInstance();
        config.setContext(app);
        config.setZimId("zim");
        config.setNetworkEnv(new NetworkEnv(server.url()));
        config.setResultCallBack((code, msg) -> codes.add(code));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static JSONObject face(String md5, boolean force) throws Exception {
        // %032x zero-pads the digest's hex to 32 characters, so a digest with leading zero bytes
        // still matches an MD5 string of the usual length.
        md5 = md5 != null ? md5 : String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(MODEL)));
        // clientExtParamStr is a JSON string nested inside JSON: the model file name mapped to its
        // expected MD5, plus whether a download is forced even when a local model exists.
        JSONObject ext = new JSONObject().fluentPut("MODEL_FILES", new JSONObject().fluentPut("m.bin", md5)).fluentPut("FORCE_MODEL_DOWNLOAD", force);
        JSONObject client = new JSONObject().fluentPut("suitable", new JSONObject().fluentPut("suitableType", "0"))
                .fluentPut("clientExtParamStr", ext.toJSONString());
        return new JSONObject().fluentPut("token", "t").fluentPut("androidClientConfig", client);
    }

    private static JSONObject withGuide() throws Exception {
        JSONObject protocol = face(null, false);
        // Turning navi on with a url makes the activity show the guide page first; permissions are
        // only asked after it is accepted.
        protocol.getJSONObject("androidClientConfig").put("navi", new JSONObject().fluentPut("enable", true).fluentPut("url", GUIDE));
        return protocol;
    }

    private static JSONObject nfcDoc() {
        return new JSONObject().fluentPut("coll", new JSONObject().fluentPut("opType", "NFC"));
    }

    private void start(Object protocol, Object wish) {
        // A later start in the same test replaces the "zim" session and the activity field, so one
        // test can run two flows one after the other.
        server.register("zim", new JSONObject().fluentPut("protocol", protocol).fluentPut("wishConfig", wish)
                .fluentPut("files", new JSONObject().fluentPut("m.bin", Base64.getEncoder().encodeToString(MODEL))));
        activity = Robolectric.buildActivity(FaceLoadingActivity.class).setup().get();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms (about five seconds). The main looper is idled each round so
        // work posted to it runs. The final assert fails the test if the condition never became
        // true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Answers the activity's permission request: all granted but the refused ones. */
    private void answer(String... refused) throws InterruptedException {
        until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // The answer keeps the order of requestedPermissions, denying only the names passed in;
        // with no arguments everything is granted.
        int[] results = new int[ask.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean no = Arrays.asList(refused).contains(ask.requestedPermissions[i]);
            results[i] = no ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results);
    }

    /** The next activity started by class (the system's permission screen has none). */
    private String nextStarted() throws InterruptedException {
        String[] name = {null};
        until(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity removes each intent it returns, so a name found in an earlier
            // round is kept instead of being overwritten by a later null. Intents without a
            // component are passed over.
            name[0] = next != null && next.getComponent() != null ? next.getComponent().getClassName() : name[0];
            return name[0] != null;
        });
        return name[0];
    }

    private void endsWith(String code) throws InterruptedException {
        until(() -> !codes.isEmpty());
        // Exactly one code, so a flow that reports twice also fails. The codes are cleared
        // afterwards so a second start in the same test is checked on its own.
        assertEquals(Arrays.asList(code), codes);
        assertTrue(activity.isFinishing());
        codes.clear();
    }

    private static void click(int button) {
        // Idling first lets a pending dialog show; idling after lets the button's handler run its
        // posted work before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ToygerWebView.GuideBridge guide() throws InterruptedException {
        // Waits until the web view exists and has loaded a URL, so the bridge is registered before
        // the test calls it.
        until(() -> activity.mAuthWebView != null && shadowOf((WebView) activity.mAuthWebView).getLastLoadedUrl() != null);
        return (ToygerWebView.GuideBridge) shadowOf((WebView) activity.mAuthWebView).getJavascriptInterface(ToygerWebView.BRIDGE_NAME);
    }

    @Test
    public void sessionIsFetchedModelDownloadedAndFaceStepStarted() throws Exception {
        start(face(null, false), null);
        answer();
        assertEquals(FaceCaptureActivity.class.getName(), nextStarted());
        // Without a voice config only CAMERA is requested. No code is reported because the flow
        // carries on in the capture step.
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals("t", ToygerConfig.getInstance().getClientProtocolContent().token);
        assertTrue(ModelDownloadUtil.hasLocalFaceModel(app));
        assertTrue(activity.isFinishing());
        assertTrue(codes.isEmpty());
    }

    @Test
    public void guidePageOpensWithItsQueryAndAcceptAsksPermissions() throws Exception {
        start(withGuide(), null);
        ToygerWebView.GuideBridge guide = guide();
        // Expects the guide URL's query to carry the suitable type, the language and the flags
        // shown.
        assertEquals(GUIDE + "?deviceType=android&suitableType=0&lan=en&version=2.3.16.1&rareCharacter=NO&hideAgreement=NO",
                shadowOf((WebView) activity.mAuthWebView).getLastLoadedUrl());
        // No permission request is made before the guide is accepted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        guide.accept();
        answer();
        assertEquals(FaceCaptureActivity.class.getName(), nextStarted());
    }

    @Test
    public void closingTheGuideAsksThenEndsWithZ1009() throws Exception {
        start(withGuide(), null);
        guide().close();
        click(BUTTON_POSITIVE);
        endsWith("Z1009");
    }

    @Test
    public void localGuideLoadsOn908InTheShownGuide() throws Exception {
        start(withGuide(), null);
        // Expects the local guide to load the face_guide_url string resource in the same web view,
        // with the guide container shown and the loading view hidden.
        guide().loadLocalGuide();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.face_guide_url), shadowOf((WebView) activity.mAuthWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.mLoadingFragment.getAuthorizationViewContainer().getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iOSLoadingView).getVisibility());
    }

    @Test
    public void nfcDocStepStartsNfcReadingOnlyWithNfc() throws Exception {
        // The NFC system feature decides the doc step: with it NfcReadActivity starts, without it
        // the second flow ends with Z3003.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        start(new JSONObject().fluentPut("docConfig", nfcDoc()), null);
        assertEquals(NfcReadActivity.class.getName(), nextStarted());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        start(new JSONObject().fluentPut("docConfig", nfcDoc()), null);
        endsWith("Z3003");
    }

    @Test
    public void multiProtocolRunsItsStepsInOrderThenEnds() throws Exception {
        JSONObject protocol = face(null, false).fluentPut("docConfig", nfcDoc())
                .fluentPut("protocolOrder", Arrays.asList("docConfig", "androidClientConfig"));
        start(protocol, null);
        assertEquals(NfcReadActivity.class.getName(), nextStarted());
        // Building the stub step lets it call gotoNextFlow, which should start the next step in
        // the order; after the last step the stub reports SUCCESS_CODE.
        Robolectric.buildActivity(NfcReadActivity.class).setup();
        assertEquals(FaceCaptureActivity.class.getName(), nextStarted());
        Robolectric.buildActivity(FaceCaptureActivity.class).setup();
        endsWith(FaceCaptureActivity.SUCCESS_CODE);
    }

    @Test
    public void unknownZimIdEndsWithTheServersCode() throws Exception {
        ToygerConfig.getInstance().setZimId("unknown");
        start(face(null, false), null);
        // The server answers Z1001 for a zim id it has no session for, and the activity is
        // expected to pass that code on unchanged.
        endsWith("Z1001");
    }

    @Test
    public void invalidOrUnsupportedProtocolEndsWithZ1025() throws Exception {
        // A plain string is sent as the protocol content unparsed. A protocol holding only a token
        // has no step to run; both are expected to end with Z1025.
        start("not json", null);
        endsWith("Z1025");
        start(new JSONObject().fluentPut("token", "t"), null);
        endsWith("Z1025");
    }

    @Test
    public void failedModelDownloadEndsWithZ1040() throws Exception {
        // A digest that differs from the served model's makes the download check fail, and no
        // model is left on disk.
        start(face("00000000000000000000000000000000", false), null);
        answer();
        endsWith("Z1040");
        assertFalse(ModelDownloadUtil.hasLocalFaceModel(app));
    }

    @Test
    public void refusedCameraEndsWithZ1019AndRefusedAudioInTheWishFlowWithZ1030() throws Exception {
        start(face(null, false), null);
        answer(CAMERA);
        endsWith("Z1019");
        // Gives the data directory non-zero StatFs sizes before the flow that carries a voice
        // config and a wish config.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        JSONObject wish = JSONObject.parseObject("{\"wishContent\":[{\"content\":[\"hello\"],\"recognizeType\":\"readMode\"}]}");
        // An androidvoicecfg entry plus a wish config adds RECORD_AUDIO to the request, and
        // refusing it gives Z1030 where a refused camera gave Z1019.
        start(face(null, false).fluentPut("androidvoicecfg", new JSONObject()), wish);
        answer(RECORD_AUDIO);
        endsWith("Z1030");
    }

    @Test
    public void noFrontCameraEndsWithZ1018() throws Exception {
        ShadowCamera.clearCameraInfo();
        start(face(null, false), null);
        endsWith("Z1018");
    }

    @Test
    public void backOnTheLoadingScreenAsksThenEndsWithZ1008Once() throws Exception {
        start(face(null, false), null);
        until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        activity.onBackPressed();
        // The negative button keeps the flow going with no code. Only confirming a second back
        // press ends it, and endsWith checks Z1008 was reported once.
        click(BUTTON_NEGATIVE);
        assertTrue(codes.isEmpty());
        activity.onBackPressed();
        click(BUTTON_POSITIVE);
        endsWith("Z1008");
    }

    @Test
    public void withMessageBoxOnTheCodesBoxShowsFirstAndOkEnds() throws Exception {
        // With the message box on, the error is first shown in a dialog titled for network errors,
        // and the code is reported only after OK.
        ToygerConfig.getInstance().setUseMsgBox(true);
        start("not json", null);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.dtf_message_box_title_network),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(codes.isEmpty());
        click(BUTTON_POSITIVE);
        endsWith("Z1025");
    }

    // Rules and branches the jobs rest on.

    @Test
    public void pageProgressShowsTheBarUntilLoadedAndHistoryShowsTheTitleBack() throws Exception {
        start(withGuide(), null);
        guide();
        WebView web = activity.mAuthWebView;
        ProgressBar bar = activity.findViewById(R.id.web_progress_bar);
        // At 40 the progress bar shows with that value. At 100 it hides, and a history update
        // while the page can go back shows title_back.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).setCanGoBack(true);
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, GUIDE, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_back).getVisibility());
        // back steps through the page history instead of asking
        activity.onBackPressed();
        // One goBack call and no dialog, because back steps through the page history while the
        // page can go back.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void accessibleAcceptSetsSuitableType1() throws Exception {
        start(withGuide(), null);
        guide().acceptAccessible();
        until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Accepting through the accessible button is expected to store suitable type "1" before
        // permissions are asked.
        assertEquals("1", ToygerConfig.getInstance().getSuitableType());
    }

    @Test
    public void localModelIsKeptUnlessADownloadIsForced() throws Exception {
        // Puts a file in the model directory so a local model seems present.
        File stale = new File(app.getFilesDir(), ModelDownloadUtil.MODEL_DIR + "/old.bin");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        start(face(null, false), null);
        answer();
        nextStarted();
        // Without FORCE_MODEL_DOWNLOAD the local file is kept and m.bin is not downloaded.
        assertFalse(new File(stale.getParentFile(), "m.bin").exists());
        start(face(null, true), null);
        answer();
        nextStarted();
        // With the flag set, the old file is deleted and m.bin is written.
        assertFalse(stale.exists());
        assertTrue(new File(stale.getParentFile(), "m.bin").exists());
    }

    @Test
    public void unknownStepInTheProtocolOrderEndsWithZ1025() throws Exception {
        // "voice" is the second entry in the order, so after the face step finishes the flow ends
        // with Z1025 instead of SUCCESS_CODE.
        start(face(null, false).fluentPut("protocolOrder", Arrays.asList("androidClientConfig", "voice")), null);
        answer();
        nextStarted();
        Robolectric.buildActivity(FaceCaptureActivity.class).setup();
        endsWith("Z1025");
    }
}
