/*
 * Static helpers that let an app run FIDO UAF registration, authentication and deregistration
 * through a separate FIDO client app, and build the JSON it exchanges with a relying-party server.
 * The methods fit a round trip: getUafRequestJson builds the request for the server, and
 * getReturnUafRequest or getReturnUafRequestEx parse the server's reply. A process*Request method
 * then hands the UAF message to Operations, getUafResponseJson turns the client's result Intent
 * into the response to post, and getServerResponse parses the server's answer and, except for
 * Auth, reports its status code back to the client. The Ex path also pushes a hash of a final
 * challenge to a fingerprint process, and the only shared state is two component names used to
 * check where result Intents came from.
 */
package com.sec.android.fido.uaf.client.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.io.BaseEncoding;
import com.samsung.android.sdk.pass.process.SpassFingerprintProcess;
import com.sec.android.fido.uaf.client.common.Log;
import com.sec.android.fido.uaf.client.common.message.UafMessageAdditionalDataEx;
import com.sec.android.fido.uaf.client.sdk.operation.Operations;
import com.sec.android.fido.uaf.client.sdk.operation.ResponseCallback;
import com.sec.android.fido.uaf.message.common.Version;
import com.sec.android.fido.uaf.message.protocol.AuthenticationRequest;
import com.sec.android.fido.uaf.message.protocol.AuthenticationRequestList;
import com.sec.android.fido.uaf.message.protocol.ChannelBinding;
import com.sec.android.fido.uaf.message.protocol.FinalChallengeParams;
import com.sec.android.fido.uaf.message.protocol.ProtocolMessage;
import com.sec.android.fido.uaf.message.protocol.RegistrationRequest;
import com.sec.android.fido.uaf.message.protocol.RegistrationRequestList;
import com.sec.android.fido.uaf.message.protocol.UafMessage;
import com.sec.android.fido.uaf.message.transport.GetUafRequest;
import com.sec.android.fido.uaf.message.transport.SendUafResponse;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UafClient {
    private static final String TAG = UafClient.class.getSimpleName();

    /**
     * Both names are read only by checkComponentName, which compares their toString() form against
     * the componentName extra of a result Intent; no code here reassigns them.
     */
    private static ComponentName sClientActivityComponentName = new ComponentName("com.sec.android.fido.uaf.client", "com.sec.android.fido.uaf.client.OxygenActivity");
    private static ComponentName sClientServiceComponentName = new ComponentName("com.sec.android.fido.uaf.client", "com.sec.android.fido.uaf.client.OxygenUafService");

    /**
     * Sends a UAF Registration Request Message to the FIDO Client.
     *
     * @param activity the caller {@link android.app.Activity}
     * @param requestCode is used to identify the intent when startActivityForResult is completed.
     * @param uafMessageJson is UAF Protocol message which is received from the relying party.
     * @return true, if successful; false, otherwise.
     */
    public static boolean processRegistrationRequest(Activity activity, int requestCode, String uafMessageJson) {
        // Nothing here tells registration from deregistration: both pass the JSON unchanged to
        // processUafRequest.
        return processUafRequest(activity, requestCode, uafMessageJson);
    }

    /**
     * Sends a UAF Authentication Request Message to the FIDO Client.
     *
     * @param context the caller {@link android.content.Context}
     * @param requestCode is used to identify the intent when startActivityForResult is completed.
     * @param uafMessageJson is UAF Protocol message which is received from the relying party.
     * @param callback is {@link ResponseCallback}
     * @return true, if successful; false, otherwise.
     */
    public static boolean processAuthenticationRequestEx(Context context, int requestCode, String uafMessageJson, ResponseCallback callback) {
        // Unlike the Activity-based calls, this goes through processUafRequestEx, which replaces
        // the message's additional data and passes callback on to the operation.
        return processUafRequestEx(context, requestCode, uafMessageJson, callback);
    }

    /**
     * Sends a UAF De-register Request Message to the FIDO Client.
     *
     * @param activity the caller {@link android.app.Activity}
     * @param requestCode is used to identify the intent when startActivityForResult is completed.
     * @param uafMessageJson is UAF Protocol message which is received from the relying party.
     * @return true, if successful; false, otherwise.
     */
    public static boolean processDeregistrationRequest(Activity activity, int requestCode, String uafMessageJson) {
        return processUafRequest(activity, requestCode, uafMessageJson);
    }

    /**
     * Gets the return code which is received from {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}
     *
     * @param intent is the param of {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}
     * @return the generated error code. 255 is returned if intent is null
     */
    public static int getErrorCode(Intent intent) {
        // The 255 default covers both a null intent and an intent with no errorCode extra. The
        // short is widened to int on return, so a negative stored code stays negative; for example
        // (short) -1 returns -1.
        short errorCode = (short) 255;

        if (intent == null) {
            Log.w(TAG, "data is null");
        } else {
            errorCode = intent.getShortExtra("errorCode", (short) 255);
        }
        return errorCode;
    }

    /**
     * Returns false for a null activity or when parsing throws IllegalArgumentException or
     * IllegalStateException; otherwise the result is whatever the operation's execute() reports.
     */
    private static boolean processUafRequest(Activity activity, int requestCode, String uafMessageJson) {
        boolean result = false;
        Log.v(TAG, "processUafRequest");

        if (activity == null) {
            Log.w(TAG, "activity is null");
            return result;
        }

        UafMessage uafMessage;
        try {
            uafMessage = UafMessage.fromJson(uafMessageJson);
        }
        catch (IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "UafMessage.fromJson("+uafMessageJson+") is failed", e);
            return result;
        }

        // A ChannelBinding built with no fields set is serialised and passed along with the
        // message.
        ChannelBinding channelBinding = ChannelBinding.newBuilder().build();

        // requestCode is attached to the operation before execute() runs it.
        result = Operations.newProcessUafOperation(activity, uafMessage, channelBinding.toJson())
                .setRequestCode(requestCode).execute();

        return result;
    }

    private static boolean processUafRequestEx(Context context, int requestCode, String uafMessageJson, ResponseCallback callback) {
        boolean result = false;
        Log.v(TAG, "processUafRequestExtension" +uafMessageJson);

        if (context == null) {
            Log.e(TAG, "context is null");
            return result;
        }
        UafMessageAdditionalDataEx uafMessageAdditionalDataEx;
        UafMessage uafMessage;
        String serverChallengeData = null;

        try {
            uafMessage = UafMessage.fromJson(uafMessageJson);
            // additionalData is optional; when it is absent, serverChallengeData stays null and
            // the Ex data is built with a null server challenge.
            if(uafMessage.getAdditionalData() != null)
                serverChallengeData = uafMessage.getAdditionalData().toString();
            // The Ex data pairs the original additional data, as text, with the fixed local marker
            // PRIVILEGED_SPEC_1; once the message is rebuilt below, this is the only place the
            // original value survives.
            uafMessageAdditionalDataEx = UafMessageAdditionalDataEx.newBuilder().setServerChallengeData(serverChallengeData).setLocalChallangeData("PRIVILEGED_SPEC_1").build();
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            return result;
        }



        try{
            // The message is rebuilt from its protocol message alone, so the Ex JSON replaces the
            // original additional data rather than joining it; a builder failure returns false.
            uafMessage = UafMessage.newBuilder(uafMessage.getUafProtocolMessage())
                    .setAdditionalData(uafMessageAdditionalDataEx.toJson()).build();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return result;
        }

        ChannelBinding channelBinding = ChannelBinding.newBuilder().build();
        // Same empty channel binding as processUafRequest, but this overload takes a Context and
        // the callback, so no Activity is needed.
        result = Operations.newProcessUafOperation(context, uafMessage, channelBinding.toJson() , callback)
                .setRequestCode(requestCode).execute();
        return result;
    }

    /**
     * Returns the errorCode extra only if the Intent names one of the two known client components
     * and its UAFIntentType equals intentType; every other case, null data included, yields 255.
     * For example, componentName
     * ComponentInfo{com.sec.android.fido.uaf.client/com.sec.android.fido.uaf.client.OxygenActivity},
     * UAFIntentType UAF_OPERATION_RESULT and errorCode 0 return 0 for intentType
     * UAF_OPERATION_RESULT.
     */
    private static int getResultCode(Intent data, String intentType) {
        int failCode = 255;

        if (data == null) {
            Log.w(TAG, "data is null");
        } else {

            String componentName = data.getStringExtra("componentName");
            Log.v(TAG, "componentName : " + componentName);

            if (componentName != null && checkComponentName(componentName)) {
                String actualIntentType = data.getStringExtra("UAFIntentType");
                // intentType is dereferenced without a null check, so callers must pass a non-null
                // type; the one caller here passes a constant.
                if (actualIntentType != null && intentType.equals(actualIntentType)) {
                    failCode = data.getShortExtra("errorCode", (short) 255);
                } else {
                    Log.w(TAG, "Invalid intent type: " + actualIntentType);
                }
            } else {
                Log.w(TAG, "Intent received from invalid FIDO Client: " + componentName);
            }
        }
        return failCode;
    }

    private static boolean checkComponentName(String componentName) {
        boolean result = false;

        if (componentName == null) {
            Log.e(TAG, "componentName is null");
            return result;
        }

        // Both comparisons run, because | does not short-circuit, and the result is true when
        // either matches. The string must equal ComponentName.toString(), which has the form
        // ComponentInfo{package/class}, not the flattened package/class form.
        result = componentName.equals(sClientActivityComponentName.toString()) | componentName.equals(sClientServiceComponentName.toString());
        return result;
    }

    /**
     * Returns the 32-byte SHA-256 digest of message, or null if the algorithm is unavailable,
     * which the caller treats as failure.
     */
    private static byte[] hash(byte[] message) {
        byte[] hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(message);
            hash = md.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Returns the first entry whose operation header's upv equals version 1.0, or null when none
     * matches; callers cast the result to the list's element type. For a list holding versions 1.1
     * and then 1.0, the 1.0 entry is returned.
     */
    private static ProtocolMessage chooseMessageAsVersion(List<? extends ProtocolMessage> uafMessageList) {
        return Iterables.find(uafMessageList, new Predicate<ProtocolMessage>() {
                    @Override
                    public boolean apply(final ProtocolMessage input) {
                        Version upv = input.getOperationHeader().getUpv();
                        return upv.equals(Version.newBuilder(1, 0).build());
                    }
                }
                , null);
    }

    /**
     * Builds FinalChallengeParams from the four inputs, serialises it to JSON, and returns its
     * UTF-8 bytes in URL-safe Base64; a builder failure returns null, which
     * fingerprintChallengeSetEx checks.
     */
    private static String createFinalChallenge(String appId, String serverChallenge, String encodedhashOfSignature, ChannelBinding channelBinding) {
        String result = null;
        Log.v(TAG, "createFinalChallenge(" + appId + ", " + serverChallenge + ", " + encodedhashOfSignature + ", " + channelBinding + ") is called");

        FinalChallengeParams fcp;
        try {
            fcp = FinalChallengeParams.newBuilder(appId, serverChallenge, encodedhashOfSignature, channelBinding).build();
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            return result;
        }

        try {
            result = BaseEncoding.base64Url().encode(fcp.toJson().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Collects one facet string per signing certificate of packageName: the SHA-1 of the
     * certificate bytes, in standard Base64 without padding, prefixed with android:apk-key-hash:.
     * A 20-byte SHA-1 gives 27 Base64 characters. A null argument or an unknown package yields an
     * empty set, and identical certificates collapse into one entry.
     */
    private static Set<String> getHashOfSignature(PackageManager packageManager, String packageName) {
        Log.v(TAG, "getHashOfSignature() is called");

        Set<String> hashSignatureList = new HashSet<>();
        MessageDigest md = null;
        PackageInfo packageInfo = null;

        if (packageManager == null) {
            Log.e(TAG, "packageManager is null.");
            return hashSignatureList;
        }
        if (packageName == null) {
            Log.e(TAG, "packageName is null.");
            return hashSignatureList;
        }

        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return hashSignatureList;
        }

        for (Signature signature : packageInfo.signatures) {
            try {
                // A fresh digest is created for each signature, so every hash starts from empty
                // state; if SHA1 is unavailable, that signature is skipped.
                md = MessageDigest.getInstance("SHA1");

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                continue;
            }
            md.update(signature.toByteArray());
            String hashSignature = BaseEncoding.base64().omitPadding().encode(md.digest());
            Log.v(TAG, "Encoded message digest is " + hashSignature);
            hashSignatureList.add("android:apk-key-hash:" + hashSignature);
        }

        return hashSignatureList;
    }

    /**
     * Holding the class lock makes callers take turns, so only one challenge goes to the
     * fingerprint process at a time. Returns true only when the process returns at least two bytes
     * whose leading little-endian short is 0.
     */
    private static boolean fingerprintChallengeSetEx(Context context, String serverChallenge, String appId) {
        synchronized (UafClient.class) {
            boolean success = false;
            SpassFingerprintProcess process = new SpassFingerprintProcess(context);

            Log.v(TAG, "fingerprintChallengeSetEx enter Serverchallenge " + serverChallenge + "AppId is" + appId);
            // As in the request paths, the channel binding is built with no fields set, and here
            // it becomes part of the final challenge.
            ChannelBinding ch = ChannelBinding.newBuilder().build();

            // The caller's own package signature forms the facet part of the final challenge. The
            // first entry the set yields is used, so the package must have at least one signature
            // hash.
            Set<String> hashOfSignatureList = getHashOfSignature(context.getPackageManager(), context.getPackageName());
            String encodedhashOfSignature = hashOfSignatureList.iterator().next();
            String finalChallenge = createFinalChallenge(appId, serverChallenge, encodedhashOfSignature, ch);
            if (finalChallenge == null) {
                Log.e(TAG, "message 1 is null");
                return success;
            }

            // getBytes() without a charset uses the platform default; the input is Base64 text,
            // which is ASCII, so the bytes match its UTF-8 form.
            byte[] finalChallengeHash = UafClient.hash(finalChallenge.getBytes());
            if (finalChallengeHash == null) {
                Log.e(TAG, "message 2 is null");
                return success;
            }

            // Little-endian: tag (1), length, then the SHA-256 of the final challenge
            int inputParamSize = 2 + 2 + finalChallengeHash.length;
            // With a 32-byte SHA-256 hash the buffer is 2 + 2 + 32 = 36 bytes: 01 00, then 20 00,
            // then the hash.
            ByteBuffer input = ByteBuffer.allocate(inputParamSize);
            input.order(ByteOrder.LITTLE_ENDIAN);
            input.putShort((short) 1);
            input.putShort((short) finalChallengeHash.length);
            input.put(finalChallengeHash);

            // position() is 36 here and equals the capacity, so the copy holds the whole buffer.
            byte[] processingOutput = process.process(Arrays.copyOfRange(input.array(), 0, input.position()), "authnr");

            if (processingOutput == null) {
                Log.e(TAG, "result is null");
                return success;
            }

            // At least two bytes are needed to read the status short below.
            if (processingOutput.length < 2) {
                Log.e(TAG, "result is invalid");
                return success;
            }

            ByteBuffer buffer = ByteBuffer.wrap(processingOutput);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Only the first two bytes are read, as a little-endian status, and any further output
            // is ignored; output starting 00 00 gives status 0 and success.
            short ret = buffer.getShort();
            if (ret != 0) {
                Log.e(TAG, "process failed : " + ret + finalChallengeHash.length);
                return success;
            }
            else {
                success = true;
            }
            return success;
        }
    }

    /**
     * Creates a UAF request Json
     *
     * @param operationType "Reg", "Auth", "Dereg"
     * @param rpContext Context Json of a relying party application.
     * @return a UAF request Json in String format
     */
    public static String getUafRequestJson(String operationType, String rpContext) {

        String uafRequestJson = null;
        String context = null;

        Log.v(TAG, "getUafRequestJson");

        // A null rpContext leaves context null, so the request carries no Context; a non-null one
        // is wrapped in a transport Context whose first builder argument is null.
        if (rpContext != null) {
            try {
                context = com.sec.android.fido.uaf.message.transport.context.Context.newBuilder(null, rpContext).build().toJson();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return uafRequestJson;
            }
        }

        try {
            // operationType is passed through unchecked; a builder failure returns null.
            uafRequestJson = GetUafRequest.newBuilder()
                    .setOperation(operationType)
                    .setContext(context)
                    .build()
                    .toJson();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return uafRequestJson;
        }

        return uafRequestJson;
    }

    /**
     * Gets return uaf request data from RP server
     *
     * @param operationType "Reg", "Auth", "Dereg"
     * @param returnUafRequestJson Return uaf reqeust Json in String format
     * @return a return UAF request data object, or null when the JSON does not parse.
     */
    public static ReturnUafRequest getReturnUafRequest(String operationType, String returnUafRequestJson) {
        ReturnUafRequest returnUafRequest = null;

        try {
            // The transport-level object is parsed first, then wrapped in this package's
            // ReturnUafRequest.
            returnUafRequest = new ReturnUafRequest(com.sec.android.fido.uaf.message.transport.ReturnUafRequest.fromJson(returnUafRequestJson));
        }
        catch (IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "ReturnUafRequest.fromJson("+returnUafRequestJson+") is failed");
            // A parse failure, such as a failed connection's marker, returns null, as the Ex
            // variant below does; the wrapper takes no null.
            returnUafRequest = null;
        }

        return returnUafRequest;
    }

    /**
     * Returns null when the JSON does not parse or when setReturnUafRequestEx reports failure; on
     * success the parsed object is returned, since that method only reads it.
     */
    public static ReturnUafRequest getReturnUafRequestEx(String operationType, String returnUafRequestJson, Context context) {
        ReturnUafRequest returnUafRequest = null;

        try {
            returnUafRequest = new ReturnUafRequest(com.sec.android.fido.uaf.message.transport.ReturnUafRequest.fromJson(returnUafRequestJson));
        }
        catch (IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "ReturnUafRequest.fromJson("+returnUafRequestJson+") is failed");
            return null;
        }

        returnUafRequest = !setReturnUafRequestEx(returnUafRequest, context, operationType) ? null : returnUafRequest;
        return returnUafRequest;
    }

    /**
     * Creates a UAF response Json
     *
     * @param operationType "Reg" or "Auth"
     * @param data Is the param of {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}.
     * The result of the onActivityResult shall be {@link Activity#RESULT_OK}
     * @param rpContext Context Json of a relying party application.
     * @return a UAF response Json in String format
     */
    public static String getUafResponseJson(String operationType, Intent data, String rpContext) {
        String sendUafResponseJson = null;

        Log.v(TAG, "getUafResponseJson");

        if (operationType == null) {
            Log.w(TAG, "operation is null");
            return sendUafResponseJson;
        }

        // Only Reg and Auth produce a response; Dereg or any other value returns null.
        if (!operationType.equals("Reg") && !operationType.equals("Auth")) {
            Log.w(TAG, "operation is invalid");
            return sendUafResponseJson;
        }

        // A non-zero code, including the 255 fallback for a foreign or mistyped Intent, skips the
        // block and returns null. A code of 0 means data was non-null, so the getStringExtra call
        // below always has an Intent.
        int resultCode = getResultCode(data, "UAF_OPERATION_RESULT");
        if (resultCode == 0) {

            // Only the protocol message of this result JSON goes into SendUafResponse, so any
            // additional data it holds is dropped.
            String uafOperationCompletionStatus = data.getStringExtra("message");
            if (uafOperationCompletionStatus == null) {
                Log.w(TAG, "Intent does not contain message");
                return sendUafResponseJson;
            }

            UafMessage uafMessage;
            try {
                uafMessage = UafMessage.fromJson(uafOperationCompletionStatus);
            }
            catch (IllegalArgumentException | IllegalStateException e) {
                Log.w(TAG, "UafMessage.fromJson(" + uafOperationCompletionStatus + ") is failed", e);
                return sendUafResponseJson;
            }

            String context = null;
            // rpContext is wrapped as in getUafRequestJson; a null rpContext sends the response
            // without a Context.
            if (rpContext != null) {
                try {
                    context = com.sec.android.fido.uaf.message.transport.context.Context.newBuilder(null, rpContext).build().toJson();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "Context occurs IllegalStateException");
                    return sendUafResponseJson;
                }
            }

            try {
                sendUafResponseJson = SendUafResponse.newBuilder(uafMessage.getUafProtocolMessage())
                        .setContext(context)
                        .build()
                        .toJson();
            } catch (IllegalStateException e) {
                Log.w(TAG, "sendUafResponse builder occurs IllegalStateException");
                return sendUafResponseJson;
            }
            Log.v(TAG, "POST SendUafResponse: " + sendUafResponseJson);
        }

        return sendUafResponseJson;
    }

    /**
     * Gets ServerResponse from RP Server and notify the uaf result to FIDO Client.
     *
     * @param operationType "Reg", "Auth", "Dereg"
     * @param data Is the param of {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}.
     * The result of the onActivityResult shall be {@link Activity#RESULT_OK}
     * @param serverResponseJson The ServerResponse from RP Server
     * @return a {@link ServerResponse}
     */
    public static ServerResponse getServerResponse(String operationType, Intent data, String serverResponseJson, Context context) {

        ServerResponse serverResponse = null;

        try {
            // A parse failure leaves serverResponse null; the non-Auth branch still parses data,
            // but the client is then not notified and null is returned.
            serverResponse = new ServerResponse(com.sec.android.fido.uaf.message.transport.ServerResponse.fromJson(serverResponseJson));
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "ServerResponse.fromJson(" + serverResponseJson + ") is failed", e);
        }
        // Only non-Auth operations notify the client with the server status code, and only they
        // read data. A null operationType throws NullPointerException here.
        if (!operationType.equals("Auth")) {
            UafMessage uafMessage = null;
            try {
                // data is dereferenced without a null check in this branch. A parse failure leaves
                // uafMessage null, and the null is still passed to the notify operation if the
                // server response parsed.
                uafMessage = UafMessage.fromJson(data.getStringExtra("message"));
            }
            catch (IllegalArgumentException | IllegalStateException e) {
                android.util.Log.w(TAG, "UafMessage.fromJson(" + data.getStringExtra("message") + ") is failed", e);
            }

            // If the notify operation's execute() returns false, null is returned even though the
            // server response itself parsed.
            if (serverResponse != null && !Operations.newNotifyUafResult(context, serverResponse.getStatusCode(), uafMessage).execute()) {
                serverResponse = null;
            }
        }

        return serverResponse;
    }

    /**
     * Same flow as the Context overload, with the Activity handed to the notify operation;
     * operationType, and for non-Auth also data, must be non-null.
     */
    public static ServerResponse getServerResponse(String operationType, Intent data, String serverResponseJson, Activity activity) {
        ServerResponse serverResponse = null;

        try {
            serverResponse = new ServerResponse(com.sec.android.fido.uaf.message.transport.ServerResponse.fromJson(serverResponseJson));
        }
        catch (IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "ServerResponse.fromJson(" + serverResponseJson + ") is failed", e);
        }

        if (!operationType.equals("Auth")) {
            UafMessage uafMessage = null;
            try {
                uafMessage = UafMessage.fromJson(data.getStringExtra("message"));
            }
            catch (IllegalArgumentException | IllegalStateException e) {
                android.util.Log.w(TAG, "UafMessage.fromJson(" + data.getStringExtra("message") + ") is failed", e);
            }

            if (serverResponse != null && !Operations.newNotifyUafResult(activity, serverResponse.getStatusCode(), uafMessage).execute()) {
                serverResponse = null;
            }
        }

        return serverResponse;
    }

    /**
     * Returns false when the request JSON cannot be parsed, has no version 1.0 entry, or its
     * challenge could not be set through fingerprintChallengeSetEx.
     */
    private static boolean setReturnUafRequestEx(ReturnUafRequest returnUafRequestObject, Context context, String operationType) {
        boolean success = false;
        String serverChallenge = null;
        String appId = null;
        UafMessage uafMessage = null;

        try {
            // The request JSON held by the wrapper is parsed; a parse failure is printed and
            // leaves uafMessage null.
            uafMessage = UafMessage.fromJson(returnUafRequestObject.getUafRequest());
        } catch (IllegalArgumentException | IllegalStateException e){
            e.printStackTrace();
        }

        if (uafMessage == null) {
            Log.w(TAG, "uafMessage is null ");
            return success;
        }

        // operationType is dereferenced here, so a null type throws NullPointerException.
        if (operationType.equals("Reg")) {
            Log.v(TAG, "getUafRequestExtension operation is Reg");

            // RegistrationRequestList.fromJson is outside any try, so an exception it throws
            // reaches the caller of getReturnUafRequestEx.
            RegistrationRequestList uafRegRequest = RegistrationRequestList.fromJson(uafMessage.getUafProtocolMessage());
            // Only the version 1.0 request supplies appId and serverChallenge; other versions in
            // the list are ignored.
            RegistrationRequest regRequest = (RegistrationRequest) chooseMessageAsVersion(uafRegRequest.getRegistrationRequestList());
            if (regRequest == null) {
                Log.e(TAG, "mRegRequest is null");
                return success;
            }
            appId = regRequest.getOperationHeader().getAppId();
            serverChallenge = regRequest.getServerChallenge();
        } else if (operationType.equals("Auth")) {
            Log.v(TAG, "getUafRequestExtension operation is Auth");

            // Same selection as the Reg branch, applied to the authentication request list; its
            // fromJson is likewise outside any try.
            AuthenticationRequestList uafAuthRequest = AuthenticationRequestList.fromJson(uafMessage.getUafProtocolMessage());
            AuthenticationRequest authRequest = (AuthenticationRequest) chooseMessageAsVersion(uafAuthRequest.getAuthenticationRequestList());
            if (authRequest == null) {
                Log.e(TAG, "mAuthRequest is null");
                return success;
            }
            appId = authRequest.getOperationHeader().getAppId();
            serverChallenge = authRequest.getServerChallenge();
        } else
            Log.v(TAG, "getUafRequestExtension operation is not Reg or Auth, just return");

        // For operation types other than Reg and Auth, serverChallenge and appId are still null
        // when passed here, and they go on without the challenge. Reg and Auth need it set.
        if (!fingerprintChallengeSetEx(context, serverChallenge, appId) && serverChallenge != null) {
            return success;
        }
        return success = true;
    }
}
