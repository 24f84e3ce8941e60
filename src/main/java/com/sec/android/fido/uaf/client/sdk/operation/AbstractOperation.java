/*
 * Launches a FIDO UAF client operation in one of two modes chosen by the constructor. Activity
 * mode sends a fixed intent to the client's activity. Service mode binds to the client's service
 * and hands the same intent over the IUAFOperation binder. In service mode, a per-bind response
 * listener receives the client's reply on a binder thread, posts it to the main thread through the
 * ResponseCallback, and unbinds the connection it finds under its bind number. Subclasses pick the
 * operation type and extras through the constructors and may override execute; setRequestCode and,
 * for service replies, setResponseCallback belong before execute.
 */
package com.sec.android.fido.uaf.client.sdk.operation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.sec.android.fido.uaf.client.common.Log;
import com.sec.android.fido.uaf.message.protocol.UafMessage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.braderix.aidl.IUAFOperation;
import org.braderix.aidl.IUAFResponseListener;

abstract class AbstractOperation implements Operation {
    /**
     * Read by sendResponse on the main thread without a null check, so in service mode it must be
     * set before any reply or disconnect can be forwarded.
     */
    private ResponseCallback mResponseCallback = null;
    /**
     * Only mActivity is set in activity mode and only mContext in service mode; the other stays
     * null, which is why execute and startActivity branch on isService before using either.
     */
    private Activity mActivity;
    private Context mContext = null;
    /**
     * Built once by the constructors and reused, so each execute sends the same extras.
     */
    private Intent mIntent;
    /**
     * Zero unless setRequestCode is called; passed to startActivityForResult and echoed to
     * ResponseCallback.onReceived.
     */
    private int mRequestCode;
    private boolean isService = false;
    /**
     * Keyed by the number of the startBindService call, so the response listener can find and
     * unbind its own connection, also when one thread binds twice before a result.
     */
    private ConcurrentHashMap<Integer, ServiceConnection> mClientServiceConnectionList = new ConcurrentHashMap<Integer, ServiceConnection>();
    /**
     * incrementAndGet gives the first bind id 1, the next 2, and so on, and no two calls share an
     * id even across threads.
     */
    private final AtomicInteger mBindCount = new AtomicInteger();
    /**
     * Set to true only by startActivity in service mode and never cleared, so once set it mutes
     * replies and disconnect notices for every later bind of this object.
     */
    private boolean mResultOff = false;

    /**
     * getTag is called here, before a subclass's own instance fields are assigned, so overrides
     * must return static data.
     */
    AbstractOperation(Activity activity, String type) {
        isService = false;
        Log.v(getTag(), "Activity Mode");

        mActivity = activity;

        mIntent = new Intent();
        mIntent.setAction("org.braderix.intent.FIDO_OPERATION");
        mIntent.setType("application/fido.uaf_client+json");
        mIntent.setComponent(new ComponentName("com.sec.android.fido.uaf.client",
                "com.sec.android.fido.uaf.client.OxygenActivity"));
        mIntent.putExtra("UAFIntentType", type);
    }

    AbstractOperation(Context context, String type) {
        isService = true;
        Log.v(getTag(), "Service Mode");

        mContext = context;

        mIntent = new Intent();
        mIntent.setAction("org.braderix.aidl.FIDO_OPERATION");
        mIntent.setType("application/fido.uaf_client+json");
        mIntent.setComponent(new ComponentName("com.sec.android.fido.uaf.client",
                "com.sec.android.fido.uaf.client.OxygenUafService"));
        mIntent.putExtra("UAFIntentType", type);
    }

    AbstractOperation(Activity activity, String type, UafMessage message) {
        this(activity, type);

        // UAF message as JSON
        mIntent.putExtra("message", message.toJson());
    }

    /**
     * The response code is narrowed to short, so 65537 would arrive as 1.
     */
    AbstractOperation(Activity activity, String type, UafMessage message, int responseCode) {
        this(activity, type, message);
        // Original ResponseCode
        mIntent.putExtra("responseCode", (short) responseCode);
    }

    AbstractOperation(Activity activity, String type, UafMessage message, String channelBindings) {
        this(activity, type, message);
        // The Channel Bindings from FIDO App
        mIntent.putExtra("channelBindings", channelBindings);
    }

    AbstractOperation(Context context, String type, UafMessage message) {
        this(context, type);

        // UAF message as JSON
        mIntent.putExtra("message", message.toJson());
    }

    AbstractOperation(Context context, String type, UafMessage message, int responseCode) {
        this(context, type, message);

        // Original ResponseCode
        mIntent.putExtra("responseCode", (short) responseCode);
    }

    AbstractOperation(Context context, String type, UafMessage message, String channelBindings) {
        this(context, type, message);

        // The Channel Bindings from FIDO App
        mIntent.putExtra("channelBindings", channelBindings);
    }

    @Override
    public Operation setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    @Override
    public boolean execute() {
        // Service mode reports through ResponseCallback; activity mode's reply arrives in the
        // activity's onActivityResult under mRequestCode.
        return isService == true ? startBindService() : startActivityForResult();
    }

    protected boolean startActivity() {
        boolean rv = true;

        try {
            if (isService == true) {
                // Muting before binding means not even the first reply reaches mResponseCallback,
                // which may never have been set.
                mResultOff = true;
                startBindService();

            } else {
                Log.v(getTag(), "startActivity IntentData:\n" + getExtrasString(mIntent));

                // Plain startActivity carries no request code, so the client's reply does not come
                // back to this activity.
                mActivity.startActivity(mIntent);
            }

        } catch (ActivityNotFoundException e) {
            Log.e(getTag(), "There is no available FIDO client on this system.");
            rv = false;
        }

        return rv;
    }

    protected boolean startActivityForResult() {
        boolean rv = true;

        Log.v(getTag(), "startActivityForResult IntentData:\n" + getExtrasString(mIntent));

        try {
            mActivity.startActivityForResult(mIntent, mRequestCode);

        } catch (ActivityNotFoundException e) {
            Log.e(getTag(), "There is no available FIDO client on this system.");
            rv = false;
        }

        return rv;
    }

    private void sendResponse(final Intent intent) {
        // onResult runs on a binder thread and onServiceDisconnected on the main thread; posting
        // makes the callback run on the main thread in both cases.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mResponseCallback.onReceived(intent, mRequestCode);
            }
        });
    }

    /**
     * Returns false when the bind fails; the connection is then released, as no result will come.
     */
    protected boolean startBindService() {
        Log.v(getTag(), "BindService IntentData:\n" + getExtrasString(mIntent));

        // Setup Response Listener

        final int bindId = mBindCount.incrementAndGet();

        // Each bind gets its own listener holding its bind id, so concurrent binds unbind only
        // their own connection.
        IUAFResponseListener uafResponseListener = getClientResponseListener(bindId);

        // Setup Service Connection
        ServiceConnection serviceConnection = clientServiceConnection(mIntent, uafResponseListener);
        // Registered before bindService, so the connection is already in the map when the listener
        // looks it up.
        mClientServiceConnectionList.put(bindId, serviceConnection);

        // Start Client Service
        if (mContext.bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE) != true) {
            Log.i(getTag(), "Failed to bindService(" + mIntent + ", " + serviceConnection + ", Context.BIND_AUTO_CREATE)");
            mClientServiceConnectionList.remove(bindId);
            try {
                // An IllegalArgumentException, thrown when the system holds no such binding, is
                // only logged so the method can still return false.
                mContext.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.e(getTag(), e.getMessage());
            }
            return false;
        }

        return true;
    }

    /**
     * Runs on a binder thread. It forwards the result unless muted, then unbinds and removes the
     * connection registered under bindId. An IllegalArgumentException from unbindService is only
     * logged.
     */
    private IUAFResponseListener getClientResponseListener(final int bindId) {
        return new IUAFResponseListener.Stub() {

            @Override
            public void onResult(Intent uafResponse) throws RemoteException {
                Log.v(AbstractOperation.this.getTag(), "Receivce Client Response and Unbind Client");

                if (mResultOff == false) {
                    sendResponse(uafResponse);
                }

                // Unregister Response Listener
                try {
                    if (mClientServiceConnectionList.containsKey(bindId) != true) {
                        Log.v(AbstractOperation.this.getTag(),
                                "Client Service Connection List do not has service connection for bind[" + bindId + "] ");
                    }

                    ServiceConnection serviceConnection = mClientServiceConnectionList.get(bindId);

                    Log.v(getTag(), "Unbind Client Service Connection for bind[" + bindId + "]");

                    // An explicit unbind does not trigger onServiceDisconnected, so a normal reply
                    // reaches the callback once.
                    mContext.unbindService(serviceConnection);

                    mClientServiceConnectionList.remove(bindId);

                } catch (IllegalArgumentException e) {
                    Log.e(getTag(), e.getMessage());
                }
            }
        };
    }

    private ServiceConnection clientServiceConnection(final Intent intent,
            final IUAFResponseListener uafResponseListener) {
        return new ServiceConnection() {
            IUAFOperation uafOperation = null;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                uafOperation = IUAFOperation.Stub.asInterface(service);
                try {
                    // The client runs the operation and later replies through
                    // uafResponseListener.onResult, not through this call's return.
                    uafOperation.process(intent, uafResponseListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // No result will come: the listener passes a null intent on, as for a lost
                    // connection, and unbinds.
                    try {
                        uafResponseListener.onResult(null);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                uafOperation = null;

                Log.v(getTag(), "onServiceDisconnected");

                // A connection lost before any reply is reported as a null intent, matching
                // ResponseCallback's contract.
                if (mResultOff == false) {
                    sendResponse(null);
                }
            }
        };
    }

    protected void setResponseCallback(ResponseCallback callback) {
        mResponseCallback = callback;
    }

    /**
     * Lists each non-null extra as "key: value" on its own line; for example, an intent whose only
     * extra is UAFIntentType set to UAF_OPERATION gives "UAFIntentType: UAF_OPERATION" plus a
     * newline. A null intent or one without extras gives an empty string.
     */
    protected String getExtrasString(Intent intent) {
        String rv = "";

        if (intent == null) {
            Log.v(getTag(), "intent is null");

        } else {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        if (value != null) {
                            rv += key + ": " + value.toString() + "\n";
                        }
                    }
                }

            } catch (Exception ex) {
                // Any exception while reading extras is logged, and a fixed failure text replaces
                // the partial dump.
                Log.w(getTag(), "Message: " + ex.getMessage());

                rv = "Intend dump failure";
            }
        }

        return rv;
    }

    protected abstract String getTag();
}
