/*
 * Tracks a Bluetooth headset, tries to open its SCO audio link, and reports SCO audio going up and
 * down to a BluetoothHeadsetObserver. start asks the adapter for a headset profile proxy. When the
 * proxy arrives, BluetoothProfileObserve takes the first connected device, starts
 * ScoAudioConnectTimer and registers HeadsetBroadcastReceiver for connection and audio state
 * broadcasts. The timer keeps asking the headset to start voice recognition until an
 * audio-connected broadcast cancels it or its 10 seconds run out. These callbacks share the proxy,
 * the current device, the timer flag and the SCO flag, and stop undoes the registration and closes
 * the proxy.
 */
package com.weldano.playrtc.util.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.List;

public class PlayRTCBluetoothHeadsetManager {
    
    private static final String LOG_TAG = PlayRTCBluetoothHeadsetManager.class.getSimpleName();
   
    /**
     * Callbacks to the owner. In the code here only the two SCO audio methods are invoked, through
     * the broadcast receiver.
     */
    public interface BluetoothHeadsetObserver {
        public abstract void onHeadsetDisconnected();
        public abstract void onHeadsetConnected();
        public abstract void onScoAudioDisconnected();
        public abstract void onScoAudioConnected();
    };
    
    private BluetoothHeadsetObserver mObserver = null;
    private Context mContext = null;
    private AudioManager mAudioManager = null;
    
    private BluetoothProfileObserve mHeadsetProfileListener = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set by onServiceConnected only while started and cleared by stop; stop takes a non-null
     * value to mean the receiver is registered and the proxy must be closed.
     */
    private BluetoothHeadset mBluetoothHeadset;
    /**
     * The headset being driven: the first connected device when the proxy arrives, replaced by the
     * device in each connected broadcast, and cleared on disconnect.
     */
    private BluetoothDevice mConnectedHeadset;
    
    private HeadsetBroadcastReceiver mHeadsetBroadcastReceiver = null;
    private ScoAudioConnectTimer mScoAudioTimer = null;
    /**
     * True while the countdown runs, so cancel is called only on a running timer, and onFinish
     * marks it ended.
     */
    private boolean mIsScoAudioTimerOn = false;
    
    /**
     * Set and cleared by the audio state broadcasts and also cleared by stop; callers read it
     * through isOnHeadsetSco.
     */
    private boolean mIsOnHeadsetSco = false;
    private boolean mIsStarted = false;
    
    /**
     * Package-private factory; the constructor is private, so instances come only from here.
     */
    static PlayRTCBluetoothHeadsetManager create(Context context, AudioManager audioManager, BluetoothHeadsetObserver observer) {
        return new PlayRTCBluetoothHeadsetManager(context, audioManager, observer);
    }
    
    private PlayRTCBluetoothHeadsetManager(Context context, AudioManager audioManager, BluetoothHeadsetObserver observer) {
        mObserver = observer;
        mContext = context;
        mAudioManager = audioManager;
        // getDefaultAdapter returns null on a device without Bluetooth; start then skips the proxy
        // request.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        mHeadsetProfileListener = new BluetoothProfileObserve();
        // 10 tries at 1000 ms gives a 10000 ms countdown with a tick about once a second.
        mScoAudioTimer = new ScoAudioConnectTimer(10);
    }
    
    public boolean isOnHeadsetSco() {
        return mIsOnHeadsetSco;
    }
    
    /**
     * Returns whether the manager counts as started. A second call while started returns true
     * without redoing anything, and below Honeycomb it returns false. With no adapter, or with SCO
     * not available off call, it still returns true but never requests the proxy, so no broadcasts
     * arrive. Only a refused getProfileProxy request resets the flag.
     */
    public boolean start() {
        Log.w(LOG_TAG, "startReceiver");
        
        if (!mIsStarted) {            
            mIsStarted = true;
          
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                mIsStarted = false;
            } else {
                if(mBluetoothAdapter != null && mAudioManager.isBluetoothScoAvailableOffCall()) {
                    Log.e(LOG_TAG, "mBluetoothAdapter.getProfileProxy.....");
                    if(!mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET)) {
                        mIsStarted = false;
                    }
                }
            }
        }
        
        return mIsStarted;
    }

    /**
     * Does nothing unless started.
     */
    public void stop() {
        Log.w(LOG_TAG, "stopReceiver");
        
        if (mIsStarted) {            
            mIsStarted = false;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Cancelling keeps further ticks from calling the headset proxy, which is set to
                // null below.
                if(mIsScoAudioTimerOn) {                    
                    mIsScoAudioTimerOn = false;
                    mScoAudioTimer.cancel();
                }
                
                // A non-null proxy means onServiceConnected ran and registered the receiver, so
                // both are torn down together.
                if(mBluetoothHeadset != null) {                 
                    mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                    mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
                    mHeadsetBroadcastReceiver = null;
                    // The audio-disconnect broadcast that follows no longer reaches a receiver.
                    mIsOnHeadsetSco = false;
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                    mBluetoothHeadset = null;
                }   
            }
        }
        
    }

    /**
     * Only logs.
     */
    private void onHeadsetConnected() {
        Log.e(LOG_TAG, "onHeadsetConnected......");
    }

    private void onHeadsetDisconnected() {
        Log.e(LOG_TAG, "onHeadsetDisconnected......");
    }

    private void onScoAudioConnected() {
        Log.e(LOG_TAG, "onScoAudioConnected......");
        
        if(mObserver != null) {
            mObserver.onScoAudioConnected();
        }
    }

    private void onScoAudioDisconnected() {
        Log.e(LOG_TAG, "onScoAudioDisconnected......");
        
        if(mObserver != null) {
            mObserver.onScoAudioDisconnected();
        }
    }
    
    /**
     * Receives the headset profile proxy requested in start.
     */
    private class BluetoothProfileObserve implements BluetoothProfile.ServiceListener {
       
        @Override
        public void onServiceDisconnected(int profile) {
            Log.w(LOG_TAG, "BluetoothProfile listener onServiceDisconnected");
            // Losing the headset service runs the full stop, so start must be called again to
            // resume.
            if(profile == BluetoothProfile.HEADSET) {
                stop();
            }
        }
       
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.e(LOG_TAG, "Profile listener onServiceConnected");            
            
            // stop() may run before the proxy arrives; the proxy is then closed and nothing is
            // registered.
            if(!mIsStarted) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                return;
            }
            
            mBluetoothHeadset = (BluetoothHeadset)proxy;
            // Only the first connected device is used; with none, no timer starts and the receiver
            // waits for a connected broadcast.
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
           
            if(devices.size() > 0) {
                Log.e(LOG_TAG, "BluetoothProfile devices = " + devices);
                mConnectedHeadset = devices.get(0);
                onHeadsetConnected();
               
                mIsScoAudioTimerOn = true;
                mScoAudioTimer.start();
                Log.e(LOG_TAG, "Start count down");                
            }
           
            // Drops a receiver left from an earlier proxy so that it is not registered twice.
            if(mHeadsetBroadcastReceiver != null) {
                mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
            }
           
            mHeadsetBroadcastReceiver = new HeadsetBroadcastReceiver();
            // One receiver is registered under two filters, one per action; the single
            // unregisterReceiver call in stop removes both registrations.
            mContext.registerReceiver(mHeadsetBroadcastReceiver,
                        new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            mContext.registerReceiver(mHeadsetBroadcastReceiver,
                        new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
        }       
    }
    
    /**
     * Reacts to headset broadcasts. Any action other than the connection change is handled as an
     * audio state change, since only those two actions are registered.
     */
    private class HeadsetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {                
                // A missing state extra counts as disconnected. Intermediate states such as
                // connecting match neither branch and are ignored, though the log labels them
                // disconnected.
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                String  sStat = (state == BluetoothHeadset.STATE_CONNECTED)    
                                ? "STATE_CONNECTED" : "STATE_DISCONNECTED";
                Log.e(LOG_TAG, "\nHeadsetBroadcastReceiver Action = "+ action + "\nState = " + sStat);
                if(state == BluetoothHeadset.STATE_CONNECTED) {
                    // A newly connected headset replaces the current device and restarts the SCO
                    // countdown.
                    mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.e(LOG_TAG, "\nHeadsetBroadcastReceiver Headset connected...mConnectedHeadset="+mConnectedHeadset);                   
                    mIsScoAudioTimerOn = true;
                    mScoAudioTimer.start();
                    onHeadsetConnected();
                    Log.e(LOG_TAG, "Start count down mConnectedHeadset:" + mConnectedHeadset);
                } else if(state == BluetoothHeadset.STATE_DISCONNECTED) {
                    if(mIsScoAudioTimerOn) {
                        mIsScoAudioTimerOn = false;
                        mScoAudioTimer.cancel();
                    }
                    
                    mConnectedHeadset = null;
                    onHeadsetDisconnected();
                    // With the headset gone, audio is routed to the speaker.
                    mAudioManager.setSpeakerphoneOn(true);
                    Log.e(LOG_TAG, "nHeadsetBroadcastReceiver disconnected");                    
                }
            } else { // ACTION_AUDIO_STATE                
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);                
                if(state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    Log.e(LOG_TAG, "\nAction = " + action + "\nState = BluetoothHeadset.STATE_AUDIO_CONNECTED");
                    Log.e(LOG_TAG, "\nHeadset audio connected");
                    // Audio is up, so the retry countdown is no longer needed.
                    mIsOnHeadsetSco = true;
                    if(mIsScoAudioTimerOn){
                        mIsScoAudioTimerOn = false;
                        mScoAudioTimer.cancel();
                    }
                    onScoAudioConnected();
                }
                else if(state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    Log.e(LOG_TAG, "\nAction = " + action + "\nState = BluetoothHeadset.STATE_AUDIO_DISCONNECTED");
                    mIsOnHeadsetSco = false;
                    // Voice recognition on the current device is stopped when its audio link
                    // drops.
                    mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                    onScoAudioDisconnected();
                    Log.e(LOG_TAG, "Headset audio disconnected");
                }
            }
        }
    }
    
    
    
    /**
     * Retries opening the SCO audio link: each tick asks the headset to start voice recognition on
     * the current device. For example, ScoAudioConnectTimer(10) runs for 10 × 1000 = 10000 ms.
     */
    private class ScoAudioConnectTimer extends CountDownTimer {
        private static final int tickInterval = 1000; // 1 sec
               
        public ScoAudioConnectTimer(int tryCount) {
            super(tryCount * tickInterval, tickInterval);   // millisInFuture, countDownInterval
        }
       
        @Override
        public void onTick(long millisUntilFinished) {
            Log.e(LOG_TAG, "ScoAudioConnect onTick BluetoothHeadset = " + mBluetoothHeadset);
            Log.e(LOG_TAG, "ScoAudioConnect onTick ConnectedHeadset = " + mConnectedHeadset);
        
            // The audio state is only logged; the request below is made on every tick, whether or
            // not audio is already connected.
            boolean isConn = mBluetoothHeadset.isAudioConnected(mConnectedHeadset);
            Log.e(LOG_TAG, "ScoAudioConnect onTick BluetoothHeadset.isAudioConnected = " + isConn);
            
            Log.e(LOG_TAG, "ScoAudioConnect onTick BluetoothHeadset.startVoiceRecognition....");
            // An exception from the request is printed, and the next tick tries again.
            try {
                mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
       
        /**
         * Runs when no audio-connected broadcast cancelled the countdown; it only clears the flag
         * and logs, so the observer is not told.
         */
        public void onFinish() {
            mIsScoAudioTimerOn = false;
            Log.e(LOG_TAG, "\nScoAudioConnect onFinish fail to connect to headset audio");
        }      
    }
    
}
