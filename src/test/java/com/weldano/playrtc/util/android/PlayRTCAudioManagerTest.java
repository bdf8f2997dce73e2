/*
 * Drives the audio manager of a PlayRTC instance through Robolectric's shadows of AudioManager,
 * broadcasts, the proximity sensor and a Bluetooth headset, and checks the speakerphone and mode
 * it sets. create builds an audio-only instance; with audioManagerEnable the manager starts as the
 * instance is built, otherwise the test calls startAudioManager itself. Broadcasts go through
 * send, which idles the main looper so registered receivers run before the next assertion.
 * Stopping or closing the manager is checked to restore the prior mode and to release receivers,
 * sensor listeners and the headset proxy.
 */
package com.weldano.playrtc.util.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;

import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.PlayRTCFactory;
import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.observer.PlayRTCObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * J13: the audio manager of a PlayRTC instance routes call audio and restores the prior settings.
 * With no channel the SDK's notificationAudioType reaches no connector, so the route is observed
 * through the platform's speakerphone state and the proximity listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayRTCAudioManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Audio only, video off, with a plain PlayRTCObserver.
     */
    private PlayRTC create(boolean audioManagerEnable) throws Exception {
        PlayRTCConfig config = PlayRTCFactory.createConfig();
        config.setAndroidContext(ctx);
        config.video.setEnable(false);
        config.audio.setAudioManagerEnable(audioManagerEnable);
        return PlayRTCFactory.createPlayRTC(config, new PlayRTCObserver());
    }

    private void send(Intent intent) {
        ctx.sendBroadcast(intent);
        // Receivers run on the main looper; idling it delivers the broadcast before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void plug(int state) {
        // State 1 means a wired headset is plugged in, 0 that it is unplugged.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    /** A device without telephony: the headset set is {headset, speaker}, which must not stop routing. */
    @Test
    public void defaultConfigStartsOnSpeakerFollowsWiredHeadsetAndStopRestores() throws Exception {
        // A mode other than the call mode, so the restore on stop can be seen.
        am.setMode(AudioManager.MODE_RINGTONE);
        PlayRTC rtc = create(true);
        // Created with the manager enabled, the instance has already switched to communication
        // mode and the speaker.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        rtc.startAudioManager(); // already running: must not save the call mode as the prior one

        plug(1);
        // A wired headset takes audio off the speaker, and unplugging puts it back.
        assertFalse(am.isSpeakerphoneOn());
        plug(0);
        assertTrue(am.isSpeakerphoneOn());

        rtc.stopAudioManager();
        // Stop restores the saved mode and speaker state.
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        plug(0); // the receiver is gone: an unplug no longer turns the speaker on
        assertFalse(am.isSpeakerphoneOn());
        rtc.close();
    }

    @Test
    public void initAgainAfterCloseOnTheSameManagerRoutesAgain() {
        // Built directly with no listener; init registers the receivers and close drops them.
        PlayRTCAudioManager m = PlayRTCAudioManager.create(ctx, null);
        m.init();
        m.close();
        m.init();
        // Routing after the second init shows that close left the manager able to register again.
        plug(1);
        assertFalse(am.isSpeakerphoneOn());
        m.close();
    }

    @Test
    public void proximityPicksEarpieceNearAndSpeakerFarUnlessAHeadsetIsIn() throws Exception {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // Maximum range 5: a reading of 0 counts as near, a reading of 5 as far.
        shadowOf(sensor).setMaximumRange(5f);
        ShadowSensorManager sensors = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(sensor);
        PlayRTC rtc = create(false);
        rtc.startAudioManager();
        assertTrue(am.isSpeakerphoneOn());

        // Near: audio moves to the earpiece.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0f}).build());
        assertFalse(am.isSpeakerphoneOn());
        plug(1);
        // With a headset in, no proximity listener remains registered.
        assertTrue(sensors.getListeners().isEmpty());
        plug(0); // still near: back to the earpiece, and the sensor runs again
        assertFalse(am.isSpeakerphoneOn());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {5f}).build());
        assertTrue(am.isSpeakerphoneOn());

        rtc.stopAudioManager();
        // Stop unregisters the proximity listener.
        assertTrue(sensors.getListeners().isEmpty());
        rtc.close();
    }

    @Test
    public void bluetoothScoAudioPicksBluetoothAndItsLossFallsBackToSpeaker() throws Exception {
        // SCO usable, Bluetooth permissions granted and a headset proxy with one connected device,
        // so a Bluetooth headset is present at start.
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        PlayRTC rtc = create(false);
        rtc.startAudioManager();
        // Bluetooth audio is not connected yet, so start chooses the speaker.
        assertTrue(am.isSpeakerphoneOn());

        Intent audio = new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        // Connected audio moves the route to Bluetooth, off the speaker; disconnected audio falls
        // back to the speaker.
        send(audio.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
        assertFalse(am.isSpeakerphoneOn());
        send(audio.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED));
        assertTrue(am.isSpeakerphoneOn());

        rtc.stopAudioManager();
        // Stop closes the headset profile proxy.
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        rtc.close();
    }
}
