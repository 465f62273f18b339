/*
 * Runs one verification end to end inside a JUnit test on Robolectric. It registers a session on a
 * VerifyServer, fakes a front camera and puts the host settings on the shared ToygerConfig. It
 * then builds FaceLoadingActivity and drives the main looper, granting each permission request and
 * building each activity the flow starts. This goes on until the result callback has delivered a
 * code or the round limit is reached.
 */
package com.veldavan.face.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.stub.VerifyServer;
import com.veldavan.face.ui.FaceLoadingActivity;
import com.veldavan.face.verify.IVerifyResultCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/**
 * The host app's part of a verification, on a phone simulated by Robolectric. Run it with
 * mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void start() throws Exception {
        // The server side: a session whose protocol runs the face step with a downloaded model.
        byte[] model = "face model".getBytes("UTF-8");
        // The model's MD5 as 32 lowercase hex digits. The sign flag 1 keeps the number positive,
        // and %032x restores leading zeros that BigInteger drops, so a digest starting with byte
        // 0x00 still gives 32 characters.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(model)));
        VerifyServer server = new VerifyServer().start();
        // The hash is listed under MODEL_FILES by file name inside clientExtParamStr, and the same
        // name carries the Base64 bytes under "files", so both entries describe one file.
        JSONObject ext = new JSONObject().fluentPut("MODEL_FILES", new JSONObject().fluentPut("face.model", md5));
        server.register("zim-example", new JSONObject()
                .fluentPut("protocol", new JSONObject().fluentPut("token", "token-example")
                        .fluentPut("androidClientConfig", new JSONObject().fluentPut("clientExtParamStr", ext.toJSONString())))
                .fluentPut("files", new JSONObject().fluentPut("face.model", Base64.getEncoder().encodeToString(model))));
        System.out.println("server: " + server.url() + ", session zim-example");

        // The phone has a front camera.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        // The host app: settings, result callback, start.
        final String[] result = {null};
        Application app = RuntimeEnvironment.getApplication();
        ToygerConfig config = ToygerConfig.getInstance();
        config.setContext(app);
        config.setZimId("zim-example");
        config.setNetworkEnv(new NetworkEnv(server.url()));
        config.setResultCallBack(new IVerifyResultCallBack() {
            @Override
            public void sendResAndExit(String code, String message) {
                result[0] = code;
            }
        });
        Activity screen = Robolectric.buildActivity(FaceLoadingActivity.class, new Intent(app, FaceLoadingActivity.class)).setup().get();

        // The person grants what the screen asks for; the system opens each screen that is started.
        ShadowActivity.PermissionsRequest answered = null;
        // At most 1000 rounds with a 10 ms sleep each, so roughly ten seconds or more before
        // giving up; the loop also ends as soon as sendResAndExit has stored a code.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
            // The shadow keeps returning the last request, so comparing by identity with the one
            // already answered grants each request only once.
            if (ask != null && ask != answered) {
                answered = ask;
                // The grant is given to the app first and then reported to the screen by calling
                // its result method directly, with PERMISSION_GRANTED for every requested
                // permission.
                shadowOf(app).grantPermissions(ask.requestedPermissions);
                int[] granted = new int[ask.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                System.out.println("asked for " + Arrays.toString(ask.requestedPermissions) + ": granted");
                screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent without a component is ignored; otherwise the named activity is built and
            // becomes the screen watched for permission requests.
            if (next != null && next.getComponent() != null) {
                System.out.println("next screen: " + next.getComponent().getShortClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> clz = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screen = Robolectric.buildActivity(clz, next).setup().get();
            }
            Thread.sleep(10);
        }
        // Prints null when no code arrived within the rounds; the server is stopped either way.
        System.out.println("result code: " + result[0]);
        server.stop();
    }
}
