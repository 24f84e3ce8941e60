/*
 * Registers or deregisters a FIDO UAF fingerprint credential for the current user against
 * relying-party servers whose URIs come from the container configuration policy. onResume runs the
 * prerequisite checks, builds an RP context, then on a worker thread posts the UAF request to the
 * request URI and hands the server's answer to the UAF client. The client's result arrives in
 * onActivityResult, which posts the client's response to the response URI and, on status 1200,
 * stores or clears the RP context in the persona service. mOpCode, mRpContext and mRequestCode are
 * set in onResume and read by both worker tasks, so onResume must run first; each failure path
 * ends with RESULT_CANCELED.
 */
package com.samsung.knox.kss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.samsung.android.fingerprint.FingerprintManager;
import com.sec.android.fido.uaf.client.sdk.ReturnUafRequest;
import com.sec.android.fido.uaf.client.sdk.ServerResponse;
import com.sec.android.fido.uaf.client.sdk.UafClient;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.ContainerConfigurationPolicy;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ChooseLockFido extends Activity{

	protected String TAG = "ChooseLockFido";

	/**
	 * Stays 0 until this instance sends its first request; any nonzero value stops later resumes
	 * from sending again.
	 */
	private int mRequestCode = 0;
    /**
     * Cached by getUserName; stays null while the intent carries no usable user name.
     */
    private String mUserName = null;
	/**
	 * Either "Reg" or "Dereg"; passed to every UafClient call in both phases so request, response
	 * and result parsing agree.
	 */
	private String mOpCode;
    private boolean mFidoType;
    /**
     * The same JSON string is sent with the request, sent again with the response, and stored on
     * successful registration.
     */
    String mRpContext;

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume: ");

        // The checks run on every resume, including the one after the UAF client returns, and come
        // before the request-code guard.
        if(!isFidoRegistrationAvailable()) {
            Log.w(TAG, "FIDO registration is not available.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

		// A missing "dereg" extra defaults to false, so registration is the default operation.
		boolean dereg = getIntent().getBooleanExtra("dereg", false);
		if (dereg == false) {
			Log.d(TAG, "register will be performed!");
			mOpCode = "Reg";
		}
		else {
			Log.d(TAG, "deregister will be performed!");
			mOpCode = "Dereg";
		}
		mFidoType = "fido_type_fingerprint".equals(getIntent().getStringExtra("fido_type"));
		// Only the iris type cancels; fingerprint, any other value or a missing extra goes ahead.
		if("fido_type_iris".equals(getIntent().getStringExtra("fido_type"))){
            Log.w(TAG, "Bio type is not supported yet!");
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if(mRequestCode == 0){
                mRpContext = createRpContext();
                Log.d(TAG, "onResume mRpContext: " + mRpContext);
                // Built on the main thread so the worker only does network I/O and client
                // hand-off.
                final String uafRequestJson = UafClient.getUafRequestJson(mOpCode, mRpContext);
                Log.d(TAG, "onResume uafRequestJson: " + uafRequestJson);
                // Incremented on the main thread before the request goes out, so a resume while
                // it is in flight sees a nonzero code, and the first request code handed to the
                // UAF client is 1.
                mRequestCode++;
                Log.d(TAG, "mRequestCode: " + mRequestCode);
                // The HTTPS call must run off the main thread; setResult and finish are called
                // from this worker thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run() ");
                        String requestUri = getFidoRequestServerAddress();
                        String returnUafRequestJson = httpsConnection(requestUri, uafRequestJson);
                        // Empty text means the server answered with a status other than 200.
                        if(returnUafRequestJson == null) {
                            Log.e(TAG, "run returnUafRequestJson is NULL!");
                            setResult(RESULT_CANCELED);
                            finish();
                        } else if(returnUafRequestJson.length() == 0) {
                            Log.e(TAG, "run returnUafRequestJson length is 0!");
                            setResult(RESULT_CANCELED);
                            finish();
                        } else {
                            Log.d(TAG, "run returnUafRequestJson: " + returnUafRequestJson);
                            ReturnUafRequest returnUafRequest = UafClient.getReturnUafRequest(mOpCode, returnUafRequestJson);
                            Log.d(TAG, "run returnUafRequest: " + returnUafRequest);
                            // An answer that does not parse, such as the failed-connection marker,
                            // cancels as well.
                            if (returnUafRequest == null) {
                                setResult(RESULT_CANCELED);
                                finish();
                                return;
                            }

                            if(mOpCode.equals("Reg")){
                                // Passing this activity and mRequestCode routes the client's
                                // result back to onActivityResult; on success the activity stays
                                // open waiting for it.
                                if (UafClient.processRegistrationRequest(ChooseLockFido.this, mRequestCode, returnUafRequest.getUafRequest())){
                                    Log.d(TAG, "Success processRegistrationRequest!");
                                } else {
                                    Log.d(TAG, "fail processRegistrationRequest!");
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            } else {
                                if (UafClient.processDeregistrationRequest(ChooseLockFido.this, mRequestCode, returnUafRequest.getUafRequest())){
                                    Log.d(TAG, "Success processDeregistrationRequest!");
                                } else {
                                    Log.d(TAG, "fail processDeregistrationRequest!");
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }
                        }
                    }
                });
            }
        }

	}

    /**
     * Reads "fido_request_uri" from the current user's FIDO info bundle; returns null when the
     * bundle is missing or the value is null or empty, so callers test only for null.
     */
    protected String getFidoRequestServerAddress() {
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(getBaseContext(), UserHandle.myUserId());
        ContainerConfigurationPolicy ccp = containerMgr.getContainerConfigurationPolicy();
        Bundle fidoInfo = ccp.getFIDOInfo();
        String fidoUri = null;
        if (fidoInfo == null) {
            Log.w(TAG, "fidoInfo is null.");
        } else {
            fidoUri = fidoInfo.getString("fido_request_uri");
            if (fidoUri == null || fidoUri.length() <= 0) {
                Log.w(TAG, "There is not received requeset URL.");
                fidoUri = null;
            }
        }
        return fidoUri;
    }

    /**
     * Mirror of the request lookup for "fido_response_uri", which onActivityResult posts the
     * client's response to.
     */
    protected String getFidoResponseServerAddress(){
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(getBaseContext(), UserHandle.myUserId());
        ContainerConfigurationPolicy ccp = containerMgr.getContainerConfigurationPolicy();
        Bundle fidoInfo = ccp.getFIDOInfo();
        String fidoUri = null;
        if (fidoInfo == null) {
            Log.w(TAG, "fidoInfo is null." + UserHandle.myUserId());
        } else {
            fidoUri = fidoInfo.getString("fido_response_uri");
            if (fidoUri == null || fidoUri.length() <= 0) {
                Log.w(TAG, "There is not received requeset URL.");
                fidoUri = null;
            }
        }
        return fidoUri;
    }


    /**
     * Stops at the first failing check, and each check logs its own reason, so the log shows
     * exactly one cause per refusal.
     */
    private boolean isFidoRegistrationAvailable() {
        if(!isUserNameValid())
            return false;

        if (!hasFingerprints(getBaseContext()))
            return false;

        if(!areFidoPackagesInstalled(getBaseContext()))
            return false;

        if(!isNetworkAvailable(getBaseContext()))
            return false;

        if(!hasFidoRpServerAddress())
            return false;

        return true;
    }

    private boolean hasFidoRpServerAddress() {
        boolean result = false;
        String address;

        address = getFidoRequestServerAddress();
        // Both server URIs must be present; the response URI is read only when the request URI is
        // usable.
        if( address == null || (address != null && address.length() <= 0) ) {
            Log.w(TAG, "invalide FidoRequestServerAddress");
        } else {
            address = getFidoResponseServerAddress();
            if( address == null || (address != null && address.length() <= 0) ) {
                Log.w(TAG, "invalide FidoResponseServerAddress");
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * getUserName is called twice here; a null or empty extra makes both calls read the intent
     * again.
     */
    private boolean isUserNameValid() {
        boolean result = false;
        if ( getUserName() == null) {
            Log.w(TAG, "User Name is Null.");
        } else if ( getUserName().length() == 0) {
            Log.w(TAG, "User Name length is 0.");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Counts hits of the three required names across all installed packages and succeeds only when
     * the count equals three. Installed package names are unique, so each name counts at most
     * once; with two of three installed the count is 2 and the result is false.
     */
    private boolean areFidoPackagesInstalled(Context baseContext) {
        boolean result = false;
        ArrayList<String> fidoPacakges = new ArrayList<String>();
        fidoPacakges.add("com.sec.android.fido.uaf.client");
        fidoPacakges.add("com.sec.android.fido.uaf.asm");
        fidoPacakges.add("com.samsung.android.authservice");

        List<PackageInfo> appList = baseContext.getPackageManager().getInstalledPackages(0);
        int matchedCnt = 0;
        for(PackageInfo app : appList) {
            for(String fidoPackage : fidoPacakges) {
                if( app.packageName.equals(fidoPackage) ) matchedCnt++;
            }
        }

        if(fidoPacakges.size() == matchedCnt) {
            result = true;
        } else {
            Log.w(TAG, "Fido packages have not been installed fully.");
        }
        return result;
    }

    private boolean isNetworkAvailable(Context baseContext) {
        ConnectivityManager cm = (ConnectivityManager) baseContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean result = false;
        // A null value means no active network; both the coarse and the detailed state must be
        // CONNECTED.
        if(info != null &&
                info.getState() == NetworkInfo.State.CONNECTED &&
                info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            result = true;
        } else {
            Log.w(TAG, "Network is not available.");
        }
        return result;
    }

    /**
     * Needs platform fingerprint support, a FingerprintManager instance and at least one enrolled
     * finger.
     */
    private boolean hasFingerprints (Context baseContext) {
        boolean result = false;
        if (!Utils.isSupportFingerprint()) {
            Log.w(TAG, "This device dose not support fingerprint.");
        } else {
            FingerprintManager fm = FingerprintManager.getInstance(baseContext, 2);
            if (fm == null) {
                Log.w(TAG, "Could not get FingerprintManager.");
            }
            else if (fm.getEnrolledFingers() == 0){
                Log.w(TAG, "No fingerprint available");
            } else {
                result = true;
            }
        }
        return result;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the UAF client's error code picks the branch; requestCode and resultCode are not
		// consulted. Zero means the client completed the operation.
		int errorCode = UafClient.getErrorCode(data);
		Log.d(TAG, "errorCode : " + "0x" + Integer.toHexString(errorCode));
		if(errorCode == 0) {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					String responseUri = getFidoResponseServerAddress();

					// Built from the client's result intent and the same RP context sent with the
					// request, so the server can match the two.
					String uafResponse = UafClient.getUafResponseJson(mOpCode, data, mRpContext);
					Log.d(TAG, "onActivityResult uafResponse : " + uafResponse);
					String returnUafResponseJson = httpsConnection(responseUri,uafResponse);
					Log.d(TAG, "onActivityResult returnUafResponseJson : " + returnUafResponseJson);

					// When the HTTPS call failed, the text passed here is the failure marker or an
					// empty string.
					ServerResponse serverResponse = UafClient.getServerResponse(mOpCode, data, returnUafResponseJson, ChooseLockFido.this);
					Log.d(TAG, "onActivityResult serverResponse : " + serverResponse);
					// Only status 1200 means the server took the registration or deregistration; a
					// rejection or a failed connection cancels and leaves the RP context as it is.
					if (serverResponse == null || serverResponse.getStatusCode() != 1200) {
						setResult(RESULT_CANCELED);
						finish();
						return;
					}
					// Registration stores the RP context for this user; deregistration clears it
					// by storing an empty string.
					if(mOpCode == "Reg"){
						PersonaManager mPm = (PersonaManager) getSystemService("persona");
						mPm.setFidoRpContext(UserHandle.myUserId(), mRpContext);
					}
					else {
						PersonaManager mPm = (PersonaManager) getSystemService("persona");
						mPm.setFidoRpContext(UserHandle.myUserId(), "");
					}
					setResult(RESULT_OK);
					finish();
				}
			});
		}
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
		return;
	}

	/**
	 * POSTs uafCommand as a UTF-8 body over TLS 1.2 and returns the body with each line ending in
	 * "\n". A status other than 200 gives an empty string, and any exception, including a null or
	 * malformed URI, gives "fido_connection_fail".
	 */
	private String httpsConnection (String requestUri, String uafCommand) {
		HttpsURLConnection httpsURLConnection = null;
		try
		{
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers, trust managers and random source select the platform defaults.
            sslContext.init(null, null, null);

            URL url = new URL(requestUri);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            // Wrapping the factory makes every socket of this connection use the preferred cipher
            // list and TLS 1.2 only.
            SSLSocketFactory sslSocketFactory = new CustomSSLSocketFactory(sslContext.getSocketFactory());
            httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Content-Type", "application/fido+uaf; charset=utf-8");
            httpsURLConnection.setRequestProperty("Accept", "application/fido+uaf");
            httpsURLConnection.setRequestProperty("User-Agent", "O2RPC/1.0");
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);

            // Obtaining the output stream opens the connection, so the later connect() call is
            // ignored by HttpURLConnection.
            OutputStream outputStream = httpsURLConnection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(uafCommand);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            httpsURLConnection.connect();

            StringBuilder responseStringBuilder = new StringBuilder();
            String stringLine;
            // 200 means connection is success
            if (httpsURLConnection.getResponseCode() == 200)
            {
                Boolean contentTypeisFido = "application/fido+uaf; charset=utf-8".equals(httpsURLConnection.getHeaderField("Content-Type"));
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()))) {
                    // read message
                    while ((stringLine = bufferedReader.readLine()) != null) {
                        // readLine strips line terminators, so a body of "a\r\nb" comes back as
                        // "a\nb\n".
                        responseStringBuilder.append(stringLine + "\n");
                    }
                }
            }
            return responseStringBuilder.toString();

		} catch (Exception e){
			e.printStackTrace();
			return  "fido_connection_fail";
		} finally {
			// Releases the connection on every path, also when a step above throws.
			if (httpsURLConnection != null) {
				httpsURLConnection.disconnect();
			}
		}
	}

	/**
	 * Serializes a map with deviceID (the secure ANDROID_ID), registrationData and userName into a
	 * JSON object; as a HashMap, key order in the output is not fixed.
	 */
	private String createRpContext(){
		Map<String, Object> testData = new HashMap<String, Object>();
		testData.put("deviceID", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
		testData.put("registrationData", "user1 Address");
		testData.put("userName", getUserName());
		Gson gson = new Gson();
		return gson.toJson(testData);

	}

	/**
	 * Caches the first non-empty "fido_user_name" extra; while it is absent or empty the field
	 * stays null and each call reads the intent again.
	 */
	private String getUserName() {
		if(mUserName == null) {
			String userName = getIntent().getStringExtra("fido_user_name");

			if (userName != null && userName.length() > 0) {
				mUserName = userName;
			}
		}

		return mUserName;
	}

}
