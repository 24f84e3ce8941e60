/*
 * Robolectric tests of the UafClient SDK against an in-process OxygenUafService. setUp routes
 * binds to the client service's component name to that service instance. The tests then check the
 * intents the SDK starts, the JSON it builds for the relying party and how it reads the client's
 * and the server's answers. Request texts come from UafJson, and clientResult fakes the intent the
 * client activity returns. Before client.getRequests() is read, the main looper is idled so that
 * the posted service-connection work runs.
 */
package com.sec.android.fido.uaf.client.sdk;

import static com.sec.android.fido.uaf.UafJson.authRequest;
import static com.sec.android.fido.uaf.UafJson.regRequest;
import static com.sec.android.fido.uaf.UafJson.returnUafRequest;
import static com.sec.android.fido.uaf.UafJson.uafMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sec.android.fido.uaf.client.OxygenUafService;
import com.sec.android.fido.uaf.client.common.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UafClientTest {
    private static final String CLIENT = "com.sec.android.fido.uaf.client";
    private static final String RP_CONTEXT = "{\"userName\":\"alice\",\"deviceId\":\"dev-1\"}";

    private Application app;
    private OxygenUafService client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs onCreate; the instance is kept so the tests
        // can read the intents it received.
        client = Robolectric.setupService(OxygenUafService.class);
        // Maps the client service's component name to the binder from this service's onBind, so a
        // bindService call naming that component connects here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(CLIENT, CLIENT + ".OxygenUafService"), client.onBind(null));
        // as on a device, unbinding does not report a lost connection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Joins the texts without quoting or escaping, so each argument must already be a complete
     * JSON value.
     */
    private static String regList(String... requests) {
        return "[" + String.join(",", requests) + "]";
    }

    /**
     * Builds the result intent as the client activity would return it; componentName holds
     * ComponentName's string form, not the object.
     */
    private static Intent clientResult(String componentClass, String type, int errorCode, String message) {
        Intent data = new Intent();
        data.putExtra("componentName", new ComponentName(CLIENT, CLIENT + componentClass).toString());
        data.putExtra("UAFIntentType", type);
        // errorCode is put as a short extra, the type getErrorCode reads back in
        // getErrorCode_readsTheShortExtraOr255.
        data.putExtra("errorCode", (short) errorCode);
        data.putExtra("message", message);
        return data;
    }

    @Test
    public void getUafRequestJson_wrapsTheRelyingPartyContext() {
        // The context field comes back as a string holding JSON, so it is parsed a second time;
        // rpContext inside it is expected to equal the raw text passed in.
        JsonObject request = JsonParser.parseString(UafClient.getUafRequestJson("Reg", RP_CONTEXT)).getAsJsonObject();
        assertEquals("Reg", request.get("op").getAsString());
        JsonObject context = JsonParser.parseString(request.get("context").getAsString()).getAsJsonObject();
        assertEquals(RP_CONTEXT, context.get("rpContext").getAsString());

        // A null relying-party context leaves out the context key altogether, and an operation
        // name such as Enroll gives null instead of an exception.
        assertFalse(JsonParser.parseString(UafClient.getUafRequestJson("Auth", null)).getAsJsonObject().has("context"));
        assertNull(UafClient.getUafRequestJson("Enroll", RP_CONTEXT));
    }

    @Test
    public void getReturnUafRequest_readsTheServerAnswer() {
        // Three layers: a one-request list inside a UafMessage, which is then inside the server's
        // answer.
        String message = uafMessage(regList(regRequest(0)));
        ReturnUafRequest answer = UafClient.getReturnUafRequest("Reg", returnUafRequest("Reg", message));
        assertEquals(message, answer.getUafRequest());
        // The status is read through toString, which names 1200 as OK, matching
        // UafStatusCode.stringValueOf(1200).
        assertTrue(answer.toString().contains("statusCode=OK"));
        // An answer text that is not JSON gives null, not an exception.
        assertNull(UafClient.getReturnUafRequest("Reg", "fido_connection_fail"));
    }

    @Test
    public void getReturnUafRequestEx_runsTheChallengeThroughTheProcessor() {
        // Gives the test package's info a single signature before the calls below, which receive
        // the application as their context.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};

        String reg = uafMessage(regList(regRequest(0)));
        // With a single 1.0 Reg request, the uafRequest comes back equal to the text that was
        // passed in.
        assertEquals(reg, UafClient.getReturnUafRequestEx("Reg", returnUafRequest("Reg", reg), app).getUafRequest());
        // The Auth list holds a 1.1 and a 1.0 request; only a non-null result is checked, not its
        // text.
        String auth = uafMessage(regList(authRequest(1), authRequest(0)));
        assertNotNull(UafClient.getReturnUafRequestEx("Auth", returnUafRequest("Auth", auth), app));

        // no 1.0 request, no request at all, or an answer that does not parse
        String noV10 = uafMessage(regList(regRequest(1)));
        assertNull(UafClient.getReturnUafRequestEx("Reg", returnUafRequest("Reg", noV10), app));
        // Status 1200 with no uafRequest field at all also gives null.
        assertNull(UafClient.getReturnUafRequestEx("Reg", "{\"statusCode\":1200}", app));
        assertNull(UafClient.getReturnUafRequestEx("Reg", "{\"statusCode\":999}", app));
    }

    @Test
    public void processRegistrationRequest_startsTheClientActivity() {
        // setup() takes the activity through create, start and resume, so it can start activities
        // for a result.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String message = uafMessage(regList(regRequest(0)));
        // The request code is passed through to startActivityForResult, as the next assertion on
        // requestCode shows.
        assertTrue(UafClient.processRegistrationRequest(activity, 7, message));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        Intent intent = started.intent;
        // The intent names the client package's OxygenActivity explicitly, alongside a fixed
        // action and MIME type.
        assertEquals(new ComponentName(CLIENT, CLIENT + ".OxygenActivity"), intent.getComponent());
        assertEquals("org.braderix.intent.FIDO_OPERATION", intent.getAction());
        assertEquals("application/fido.uaf_client+json", intent.getType());
        assertEquals("UAF_OPERATION", intent.getStringExtra("UAFIntentType"));
        assertEquals(message, intent.getStringExtra("message"));
        // With no channel binding given, the extra is an empty JSON object, the same text a
        // ChannelBinding built with no fields produces.
        assertEquals("{}", intent.getStringExtra("channelBindings"));
    }

    @Test
    public void processDeregistrationRequest_startsTheClientActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A Dereg message whose only request holds just a header; header is not statically
        // imported here, so it is fully qualified.
        String message = uafMessage("[{\"header\":" + com.sec.android.fido.uaf.UafJson.header("Dereg", 0) + "}]");
        assertTrue(UafClient.processDeregistrationRequest(activity, 3, message));
        assertEquals(message, shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("message"));

        // A null activity, a UafMessage with an empty protocol message or text that is not JSON
        // each give false. The last assertion shows that none of the three started an activity.
        assertFalse(UafClient.processDeregistrationRequest(null, 3, message));
        assertFalse(UafClient.processDeregistrationRequest(activity, 3, "{\"uafProtocolMessage\":\"\"}"));
        assertFalse(UafClient.processDeregistrationRequest(activity, 3, "not json"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void processAuthenticationRequestEx_answersThroughTheBoundClientService() {
        List<Intent> answers = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        String message = uafMessage(regList(authRequest(0)));
        JsonObject withData = JsonParser.parseString(message).getAsJsonObject();
        // additionalData is added to the outer UafMessage JSON, beside uafProtocolMessage.
        withData.addProperty("additionalData", "server-data");

        // The callback receives the client's answer intent and the request code, and the lists
        // record every call.
        assertTrue(UafClient.processAuthenticationRequestEx(app, 5, withData.toString(), (intent, requestCode) -> {
            answers.add(intent);
            codes.add(requestCode);
        }));
        // Runs the posted connection work, so the request reaches the service and its answer
        // reaches the callback.
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = client.getRequests().get(0);
        assertEquals("org.braderix.aidl.FIDO_OPERATION", request.getAction());
        JsonObject sent = JsonParser.parseString(request.getStringExtra("message")).getAsJsonObject();
        // The sent additionalData is itself JSON text: the caller's data under
        // serverChallengeData, plus a fixed localChallangeData value.
        JsonObject extension = JsonParser.parseString(sent.get("additionalData").getAsString()).getAsJsonObject();
        assertEquals("server-data", extension.get("serverChallengeData").getAsString());
        assertEquals("PRIVILEGED_SPEC_1", extension.get("localChallangeData").getAsString());

        // The callback ran exactly once and was handed the request code 5 given above.
        assertEquals(1, answers.size());
        assertEquals(Integer.valueOf(5), codes.get(0));
        // The answer carries errorCode 0 and can be turned into a response for the server.
        assertEquals(0, UafClient.getErrorCode(answers.get(0)));
        assertNotNull(UafClient.getUafResponseJson("Auth", answers.get(0), null));

        // A null context gives false without any bind attempt.
        assertFalse(UafClient.processAuthenticationRequestEx(null, 5, message, (intent, requestCode) -> { }));
        // a client service that cannot be bound answers false at once
        shadowOf(app).declareComponentUnbindable(new ComponentName(CLIENT, CLIENT + ".OxygenUafService"));
        assertFalse(UafClient.processAuthenticationRequestEx(app, 6, message, (intent, requestCode) -> { }));
        assertFalse(UafClient.processAuthenticationRequestEx(app, 5, "[]", (intent, requestCode) -> { }));
    }

    @Test
    public void getErrorCode_readsTheShortExtraOr255() {
        // With no intent, or with no errorCode extra, the result is 255.
        assertEquals(255, UafClient.getErrorCode(null));
        assertEquals(255, UafClient.getErrorCode(new Intent()));
        assertEquals(6, UafClient.getErrorCode(new Intent().putExtra("errorCode", (short) 6)));
    }

    @Test
    public void getUafResponseJson_buildsTheResponseForTheServer() {
        String response = "[{\"header\":{}}]";
        Intent data = clientResult(".OxygenActivity", "UAF_OPERATION_RESULT", 0, uafMessage(response));
        // uafResponse holds the protocol message taken out of the UafMessage, and context includes
        // the relying-party context text.
        JsonObject sent = JsonParser.parseString(UafClient.getUafResponseJson("Reg", data, RP_CONTEXT)).getAsJsonObject();
        assertEquals(response, sent.get("uafResponse").getAsString());
        assertTrue(sent.get("context").getAsString().contains("dev-1"));
    }

    @Test
    public void getUafResponseJson_refusesWhatTheClientDidNotApprove() {
        String message = uafMessage("[{\"header\":{}}]");
        // Each call changes one thing from the accepted result: a null op, Dereg, a null intent,
        // another component, the request intent type instead of the result type, error code 1, a
        // null message, and a message without uafProtocolMessage. Each one yields null.
        assertNull(UafClient.getUafResponseJson(null, clientResult(".OxygenActivity", "UAF_OPERATION_RESULT", 0, message), null));
        assertNull(UafClient.getUafResponseJson("Dereg", clientResult(".OxygenActivity", "UAF_OPERATION_RESULT", 0, message), null));
        assertNull(UafClient.getUafResponseJson("Reg", null, null));
        assertNull(UafClient.getUafResponseJson("Reg", clientResult(".Other", "UAF_OPERATION_RESULT", 0, message), null));
        assertNull(UafClient.getUafResponseJson("Reg", clientResult(".OxygenActivity", "UAF_OPERATION", 0, message), null));
        assertNull(UafClient.getUafResponseJson("Reg", clientResult(".OxygenActivity", "UAF_OPERATION_RESULT", 1, message), null));
        assertNull(UafClient.getUafResponseJson("Reg", clientResult(".OxygenActivity", "UAF_OPERATION_RESULT", 0, null), null));
        assertNull(UafClient.getUafResponseJson("Reg", clientResult(".OxygenActivity", "UAF_OPERATION_RESULT", 0, "{}"), null));
    }

    @Test
    public void getServerResponse_notifiesTheClientOfTheCompletionStatus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent data = clientResult(".OxygenActivity", "UAF_OPERATION_RESULT", 0, uafMessage("[{\"header\":{}}]"));
        String ok = "{\"statusCode\":1200,\"description\":\"done\"}";

        // Reg with an activity returns the parsed answer and starts a completion-status intent
        // whose short responseCode is the server's status code.
        assertEquals(1200, UafClient.getServerResponse("Reg", data, ok, activity).getStatusCode());
        Intent notify = shadowOf(activity).getNextStartedActivity();
        assertEquals("UAF_OPERATION_COMPLETION_STATUS", notify.getStringExtra("UAFIntentType"));
        assertEquals(1200, notify.getShortExtra("responseCode", (short) 0));

        // Auth does not notify; a server answer that does not parse gives null and no notice
        assertNotNull(UafClient.getServerResponse("Auth", null, ok, activity));
        assertNull(UafClient.getServerResponse("Reg", data, "{\"statusCode\":1}", activity));
        // getNextStartedActivity takes intents off the queue, so null here shows that neither the
        // Auth call nor the unparsable Reg answer started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the service form sends the same notice to the bound client service
        assertEquals(1401, UafClient.getServerResponse("Dereg", data, "{\"statusCode\":1401}", app).getStatusCode());
        // Delivers the bound-service notice before getRequests is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = client.getRequests().get(0);
        assertEquals("UAF_OPERATION_COMPLETION_STATUS", sent.getStringExtra("UAFIntentType"));
        assertEquals(1401, sent.getShortExtra("responseCode", (short) 0));
    }

    @Test
    public void log_writesInfoAndAboveWithTheCauseOfAnError() {
        // Verbose output is not written, so Log.v returns 0; info and above return a positive
        // count.
        assertEquals(0, Log.v("T", "verbose"));
        assertTrue(Log.i("T", "info") > 0);
        // The outer exception's cause is logged before the outer message, so the recorded order is
        // the message, then the causes innermost first: inner, then outer.
        Log.w("T", "failed", new IllegalStateException("outer", new RuntimeException("inner")));
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            messages.add(item.msg);
        }
        assertEquals(List.of("info", "failed", "inner", "outer"), messages);
    }
}
