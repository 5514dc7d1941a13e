package org.qtproject.whalesbot.scratch;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records the microphone on a background thread and reports each buffer's loudness in decibels
 * to volumeListener.
 */
public class AudioRecordHelper {

	private static final int SAMPLE_RATE_IN_HZ = 8000;
	private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
			AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

	private AudioRecord audioRecord;

	public interface VolumeListener {
		public void changed(double volum);
	}
	private volatile VolumeListener volumeListener;

	/**
	 * Recording starts here, as SensorManagerHelper's constructor starts its sensors; volumes
	 * reach volumeListener once it is set.
	 */
	public AudioRecordHelper() {
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		}).start();
		Log.e("AudioRecord","AudioRecordHelper start");
	}

	private void record() {
		audioRecord.startRecording();
		short[] buffer = new short[BUFFER_SIZE];
		int length;
		// read returns a negative error code once recording fails, which ends the thread.
		while ((length = audioRecord.read(buffer, 0, BUFFER_SIZE)) > 0) {
			double sum = 0;
			for (int i = 0; i < length; i++) {
				sum += buffer[i] * buffer[i];
			}
			// 平方和的平均值取对数，得到分贝
			double volume = 10 * Math.log10(sum / length);
			VolumeListener listener = volumeListener;
			if (listener != null) {
				listener.changed(volume);
			}
			// 100ms刷新
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		audioRecord.stop();
		audioRecord.release();
	}

	public void setListener(VolumeListener listener) {
		volumeListener = listener;
	}
}
