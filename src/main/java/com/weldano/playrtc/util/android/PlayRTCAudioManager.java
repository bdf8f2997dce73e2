/*
 * Routes call audio between speakerphone, earpiece, wired headset and Bluetooth SCO through
 * AudioManager. init saves the current mode, speaker and mute state, takes transient voice-call
 * focus, switches to communication mode and picks a first device. close writes the saved state
 * back and stops the helpers. Between the two, three sources drive routing: the wired-headset
 * broadcast, the Bluetooth SCO observer and the proximity sensor. Each source ends in
 * updateAudioDeviceState or setAudioDevice, which rebuild the device set, apply the speaker
 * setting and run the caller's Runnable.
 */
package com.weldano.playrtc.util.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.util.log.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PlayRTCAudioManager {
	private static final String LOG_TAG = "PlayRTCAudioManager";
	
	private Context context = null;
	private PlayRTC playRTC = null;
	private Runnable onRunnableStateChangeListener = null;
	private boolean initialized = false;
	private AudioManager audioManager = null;
	
	/**
	 * Captured by init so that close can write mode, speaker and mute back.
	 */
	private int savedAudioMode = AudioManager.MODE_INVALID;
	private boolean savedIsSpeakerPhoneOn = false;
	private boolean savedIsMicrophoneMute = false;
	private boolean savedIsBtPhoneOn = false;
	
	/**
	 * Set by init, the headset receiver and the Bluetooth observer. updateAudioDeviceState reads
	 * them to decide which headsets to list.
	 */
	private boolean connectedBtHeadset = false;
	private boolean connectedWiredHeadset = false;
	
	private final AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
	
	private PlayRTCProximitySensor proximitySensor = null;
	
	private PlayRTCBluetoothHeadsetManager bluetoothReceiver = null;
	
	public static PlayRTCAudioManager create(Context context, Runnable callback) {
		return new PlayRTCAudioManager(context, callback);
	}
	
	private PlayRTCAudioManager(Context context, Runnable callback) {
		this.context = context;
		this.playRTC = null;
		this.onRunnableStateChangeListener = callback;
		
		audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		
		// The sensor acts on routing only through onProximitySensorChangedState, which ignores it
		// unless the set is exactly speaker and earpiece.
		proximitySensor = PlayRTCProximitySensor.create(context, new Runnable() {
			@Override
			public void run() {
				onProximitySensorChangedState();
			}
		});
		
		// Bluetooth events are handled only when SCO is available off call. Otherwise
		// bluetoothReceiver stays null and connectedBtHeadset is set only by init.
		if (audioManager.isBluetoothScoAvailableOffCall()) {
			bluetoothReceiver = PlayRTCBluetoothHeadsetManager.create(context, audioManager, new PlayRTCBluetoothHeadsetManager.BluetoothHeadsetObserver() {
				
				@Override
				public void onScoAudioDisconnected() {
					connectedBtHeadset = false;
					
					Logger.e(Logger.CF, LOG_TAG, "BluetoothHeadsetObserver.onHeadsetDisconnected");
					
					onBluetoothReceiverChangedState();
				}
				
				@Override
				public void onScoAudioConnected() {
					connectedBtHeadset = true;
					
					Logger.e(Logger.CF, LOG_TAG, "BluetoothHeadsetObserver.onHeadsetConnected");
					
					onBluetoothReceiverChangedState();
				}
				
				// Only SCO audio link changes drive routing; headset profile connects and
				// disconnects alone change nothing.
				@Override
				public void onHeadsetDisconnected() { }
				
				@Override
				public void onHeadsetConnected() { }
			});
		}
	}
	
	/**
	 * A second call while initialized returns early, so the saved state is not overwritten by the
	 * mode this method already changed.
	 */
	public void init() {
		if (initialized) {
			return;
		}
		
		savedAudioMode = audioManager.getMode();
		savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
		savedIsMicrophoneMute = audioManager.isMicrophoneMute();
		savedIsBtPhoneOn = audioManager.isBluetoothScoOn();
		
		audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		
		setMicrophoneMute(false);
		
		connectedBtHeadset = hasBluetoothSco();
		connectedWiredHeadset = hasWiredHeadset();
		
		// Bluetooth is never picked here, even when SCO is on. For example, with SCO on and no
		// wired headset, the set lists BLUETOOTH but SPEAKER_PHONE is selected.
		AudioDevice device = connectedWiredHeadset ? AudioDevice.WIRED_HEADSET : defaultAudioDevice;
		updateAudioDeviceState(device);
		
		registerForWiredHeadsetIntentBroadcast();
		
		initialized = true;
		
		if (proximitySensor != null) {
			proximitySensor.start();
		}
		
		if (bluetoothReceiver != null) {
			bluetoothReceiver.start();
		}
	}
	
	/**
	 * Returns unless init ran, which keeps the headset receiver unregister paired with its
	 * registration.
	 */
	public void close() {
		if (!initialized) {
			return;
		}
		
		unregisterForWiredHeadsetIntentBroadcast();
		
		setSpeakerphoneOn(savedIsSpeakerPhoneOn);
		setMicrophoneMute(savedIsMicrophoneMute);
		audioManager.setMode(savedAudioMode);
		audioManager.abandonAudioFocus(null);
		
		// The sensor and the Bluetooth manager are only stopped, not dropped, so init can start
		// them again on this instance.
		if (proximitySensor != null) {
			proximitySensor.stop();
		}
		
		if (bluetoothReceiver != null) {
			bluetoothReceiver.stop();
		}
		
		initialized = false;
	}
	
	public enum AudioDevice {
		WIRED_HEADSET,
		SPEAKER_PHONE,
		EARPIECE,
		BLUETOOTH
	}
	
	public interface IAudioStateChangeListener {
		void onAudioStateChange(AudioDevice audioDevice);
	}
	
	/**
	 * Turns the speaker on only for SPEAKER_PHONE; every other device turns it off. Each listed
	 * device ends in onAudioManagerChangedState, which may start or stop the sensor and runs the
	 * callback.
	 */
	public void setAudioDevice(AudioDevice device) {
		Logger.e(Logger.CF, LOG_TAG, "setAudioDevice audioDevices=" + audioDevices);
		Logger.e(Logger.CF, LOG_TAG, "setAudioDevice(device=" + device + ")");
		TaskSynchronizer.assertIsTrue(audioDevices.contains(device));
		if (device == AudioDevice.SPEAKER_PHONE) {
			setSpeakerphoneOn(true);
			selectedAudioDevice = AudioDevice.SPEAKER_PHONE;
		} else if (device == AudioDevice.EARPIECE) {
			setSpeakerphoneOn(false);
			selectedAudioDevice = AudioDevice.EARPIECE;
		} else if (device == AudioDevice.WIRED_HEADSET) {
			setSpeakerphoneOn(false);
			selectedAudioDevice = AudioDevice.WIRED_HEADSET;
		} else if (device == AudioDevice.BLUETOOTH) {
			setSpeakerphoneOn(false);
			selectedAudioDevice = AudioDevice.BLUETOOTH;
		} else {
			Logger.w(Logger.CF, LOG_TAG, "Invalid audio device selection");
			return;
		}
		onAudioManagerChangedState();
	}
	
	/**
	 * Cleared and refilled by each updateAudioDeviceState. After the first rebuild it always holds
	 * SPEAKER_PHONE.
	 */
	private final Set<AudioDevice> audioDevices = new HashSet<AudioDevice>();
	
	public Set<AudioDevice> getAudioDevices() {
		// Hands out a snapshot, so callers neither change the set nor see later rebuilds through
		// it.
		return Collections.unmodifiableSet(new HashSet<AudioDevice>(audioDevices));
	}
	
	/**
	 * Null until the first setAudioDevice call, which init triggers.
	 */
	private AudioDevice selectedAudioDevice;
	public AudioDevice getSelectedAudioDevice() {
		return selectedAudioDevice;
	}
	
	/**
	 * Priority is Bluetooth, then wired, then earpiece when the sensor reports near, else speaker.
	 * For example, an SCO disconnect while a wired headset is plugged selects WIRED_HEADSET.
	 */
	private void onBluetoothReceiverChangedState() {
		if (connectedBtHeadset) {
			Logger.e(Logger.CF, LOG_TAG, "updateAudioDeviceState(AudioDevice.BLUETOOTH)");
			this.updateAudioDeviceState(AudioDevice.BLUETOOTH);
		} else if (connectedWiredHeadset) {
			Logger.e(Logger.CF, LOG_TAG, "updateAudioDeviceState(AudioDevice.WIRED_HEADSET)");
			this.updateAudioDeviceState(AudioDevice.WIRED_HEADSET);
		} else {
			final boolean near = proximitySensor.sensorReportsNearState();
			if (near) {
				Logger.e(Logger.CF, LOG_TAG, "updateAudioDeviceState(AudioDevice.EARPIECE)");
				this.updateAudioDeviceState(AudioDevice.EARPIECE);
			} else {
				Logger.e(Logger.CF, LOG_TAG, "updateAudioDeviceState(AudioDevice.SPEAKER_PHONE)");
				this.updateAudioDeviceState(AudioDevice.SPEAKER_PHONE);
			}
		}
	}
	
	
	
	private void onProximitySensorChangedState() {
		// With a headset listed, the set has a third member and proximity changes are ignored, so
		// the sensor never overrides a headset.
		if (audioDevices.size() != 2 || !audioDevices.contains(AudioDevice.EARPIECE) || !audioDevices.contains(AudioDevice.SPEAKER_PHONE)) {
			return;
		}
		
		final boolean near = proximitySensor.sensorReportsNearState();
		if (near) {
			setAudioDevice(AudioDevice.EARPIECE);
		} else {
			setAudioDevice(AudioDevice.SPEAKER_PHONE);
		}
	}
	
	private BroadcastReceiver wiredHeadsetReceiver;
	
	/**
	 * A new receiver is built on each init, so the field always refers to the current
	 * registration, which the unregister method needs.
	 */
	private void registerForWiredHeadsetIntentBroadcast() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		
		wiredHeadsetReceiver = new BroadcastReceiver() {
			private static final int STATE_UNPLUGGED = 0;
			private static final int STATE_PLUGGED = 1;
			private static final int HAS_NO_MIC = 0;
			private static final int HAS_MIC = 1;
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Missing extras read as unplugged with no mic.
				int state = intent.getIntExtra("state", STATE_UNPLUGGED);
				int microphone = intent.getIntExtra("microphone", HAS_NO_MIC);
				String name = intent.getStringExtra("name");
				
				Logger.d(Logger.CF, LOG_TAG, "BroadcastReceiver.onReceive" + TaskSynchronizer.getThreadInfo() + ": "
						+ "a=" + intent.getAction()
						+ ", s=" + (state == STATE_UNPLUGGED ? "unplugged" : "plugged")
						+ ", m=" + (microphone == HAS_MIC ? "mic" : "no mic")
						+ ", n=" + name
						+ ", sb=" + isInitialStickyBroadcast());
				
				// The flag is updated before the switch, so the rebuilt set already reflects the
				// new plug state.
				connectedWiredHeadset = (state == STATE_PLUGGED);
				
				switch (state) {
				case STATE_UNPLUGGED:
					// On unplug, routing falls back to Bluetooth, then earpiece when near, else
					// speaker.
					if (connectedBtHeadset) {
						updateAudioDeviceState(AudioDevice.BLUETOOTH);
					} else {
						final boolean near = proximitySensor.sensorReportsNearState();
						if (near) {
							updateAudioDeviceState(AudioDevice.EARPIECE);
						} else {
							updateAudioDeviceState(AudioDevice.SPEAKER_PHONE);
						}
					}
					break;
				case STATE_PLUGGED:
					// The plug broadcast is sticky, so one arrives soon after registration. If
					// init already chose WIRED_HEADSET, this check skips a repeat rebuild and
					// callback.
					if (selectedAudioDevice != AudioDevice.WIRED_HEADSET) {
						updateAudioDeviceState(AudioDevice.WIRED_HEADSET);
					}
					break;
				default:
					Logger.w(Logger.CF, LOG_TAG, "Invalid state");
					break;
				}
			}
		};
		
		context.registerReceiver(wiredHeadsetReceiver, filter);
	}
	
	private void unregisterForWiredHeadsetIntentBroadcast() {
		context.unregisterReceiver(wiredHeadsetReceiver);
		wiredHeadsetReceiver = null;
	}
	
	
	
	/**
	 * Skips the platform call when the speaker is already in the requested state;
	 * setMicrophoneMute below does the same for mute.
	 */
	private void setSpeakerphoneOn(boolean on) {
		boolean wasOn = audioManager.isSpeakerphoneOn();
		if (wasOn == on) {
			return;
		}
		audioManager.setSpeakerphoneOn(on);
	}
	
	private void setMicrophoneMute(boolean on) {
		boolean wasMuted = audioManager.isMicrophoneMute();
		if (wasMuted == on) {
			return;
		}
		audioManager.setMicrophoneMute(on);
	}
	
	/**
	 * An earpiece is assumed exactly when the device has the telephony feature.
	 */
	private boolean hasEarpiece() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	@Deprecated
	private boolean hasWiredHeadset() {
		return audioManager.isWiredHeadsetOn();
	}
	
	private boolean hasBluetoothSco() {
		return audioManager.isBluetoothScoOn();
	}
	
	/**
	 * The set lists wired and Bluetooth when their flags hold, always lists the speaker, and lists
	 * the earpiece on telephony devices. For example, a wired plug on a phone gives
	 * {WIRED_HEADSET, SPEAKER_PHONE, EARPIECE}. Selection then goes through setAudioDevice, which
	 * expects newDevice to be in that set.
	 */
	private void updateAudioDeviceState(AudioDevice newDevice) {
		audioDevices.clear();
		
		if (connectedWiredHeadset || connectedBtHeadset) {
			if (connectedWiredHeadset) {
				audioDevices.add(AudioDevice.WIRED_HEADSET);
			}
			if (connectedBtHeadset) {
				audioDevices.add(AudioDevice.BLUETOOTH);
			}
		}
		
		audioDevices.add(AudioDevice.SPEAKER_PHONE);
		
		if (hasEarpiece()) {
			audioDevices.add(AudioDevice.EARPIECE);
		}
		
		Logger.d(Logger.CF, LOG_TAG, "audioDevices: " + audioDevices);
		
		setAudioDevice(newDevice);
	}
	
	
	private void onAudioManagerChangedState() {
		// Exactly speaker and earpiece means the proximity sensor runs. Any other set of two or
		// more means a headset is listed, so the sensor stops. Size 1 (speaker only, no
		// telephony) just logs.
		if (audioDevices.size() == 2 && audioDevices.contains(AudioDevice.EARPIECE) && audioDevices.contains(AudioDevice.SPEAKER_PHONE)) {
			proximitySensor.start();
		} else if (audioDevices.size() >= 2) {
			proximitySensor.stop();
		} else {
			Logger.w(Logger.CF, LOG_TAG, "Invalid device list");
		}

		// The Runnable gets no argument; callers read getSelectedAudioDevice for the new device.
		if (onRunnableStateChangeListener != null) {
			if (selectedAudioDevice == AudioDevice.WIRED_HEADSET) {
				Logger.e(Logger.CF, LOG_TAG, "AudioManagerChanged AudioReceiver");
			} else if (selectedAudioDevice == AudioDevice.SPEAKER_PHONE) {
				Logger.e(Logger.CF, LOG_TAG, "AudioManagerChanged -> AudioSpeaker");
			} else if (selectedAudioDevice == AudioDevice.EARPIECE) {
				Logger.e(Logger.CF, LOG_TAG, "AudioManagerChanged -> AudioEarphone");
			} else if (selectedAudioDevice == AudioDevice.BLUETOOTH) {
				Logger.e(Logger.CF, LOG_TAG, "AudioManagerChanged -> AudioBluetooth");
			}
			onRunnableStateChangeListener.run();
		}
	}
	
	
}
