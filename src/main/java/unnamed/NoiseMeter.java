package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * NoiseMeter: listens to the microphone through AudioRecord (16-bit mono PCM at 8000 Hz) and
 * tells the loudest level heard.
 * <p>
 * Scale of readLevel: the loudest sample's magnitude divided by 2700, so silence is 0 and a
 * full-scale sample (32767) is about 12.1. SensorService's threshold 8 is a peak of about 21600,
 * two thirds of full scale: a sharp clap near the phone goes above it, room noise stays below.
 */
public class NoiseMeter {

    private static final int SAMPLE_RATE = 8000;
    private static final double LEVEL_UNIT = 2700.0;
    private AudioRecord recorder;
    private short[] buffer;

    /**
     * start: begins listening; does nothing while already listening.
     */
    public void start() {
        if (recorder != null) {
            return;
        }
        // One second of 16-bit samples, so what arrives between two reads 300 ms apart fits.
        int bufferBytes = Math.max(SAMPLE_RATE * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
        buffer = new short[bufferBytes / 2];
        recorder.startRecording();
    }

    /**
     * stop: ends listening and frees the microphone; does nothing when not listening.
     */
    public void stop() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * readLevel: the loudest level heard since the previous read, on the scale above.
     */
    public double readLevel() {
        int peak = 0;
        int total = 0;
        int count;
        // Takes what has arrived since the last read without waiting, at most one buffer's worth.
        while (total < buffer.length
                && (count = recorder.read(buffer, 0, buffer.length - total, AudioRecord.READ_NON_BLOCKING)) > 0) {
            for (int i = 0; i < count; i++) {
                peak = Math.max(peak, Math.abs(buffer[i]));
            }
            total += count;
        }
        return peak / LEVEL_UNIT;
    }
}
