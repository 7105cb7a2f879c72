/*
 * Stand-in for the microphone and tone decoder of a camera in sound pairing mode: hears what the
 * app plays through AudioTrack (Robolectric's ShadowAudioTrack data listener) and decodes the
 * tones of the SinVoicePlayer stand-in (same code book and frequency plan: 100 ms tones at
 * 1400 + 250 * i Hz, first and last symbol the 17th, the 18th repeating the digit before it,
 * hex digits of the UTF-8 text).
 */
package standin.camera;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioTrack;

final class ToneListener implements ShadowAudioTrack.OnAudioDataWrittenListener {
	private static final int SYMBOLS = 18;
	private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
	private int rate = 44100;

	void clear() {
		synchronized (heard) {
			heard.reset();
		}
		ShadowAudioTrack.removeAudioDataListener(this);
		ShadowAudioTrack.addAudioDataListener(this);
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		synchronized (heard) {
			if (format != null && format.getSampleRate() > 0) {
				rate = format.getSampleRate();
			}
			if (heard.size() < (8 << 20)) {
				heard.write(data, 0, data.length);
			}
		}
	}

	/** The first complete message heard, or null. */
	String text() {
		byte[] pcm;
		synchronized (heard) {
			pcm = heard.toByteArray();
		}
		int block = rate / 10;
		StringBuilder hex = null;
		int last = -1;
		for (int off = 0; off + block * 2 <= pcm.length; off += block * 2) {
			int s = symbol(pcm, off, block);
			if (s == 16) {
				if (hex != null && hex.length() % 2 == 0 && hex.length() > 0) {
					return decode(hex);
				}
				hex = new StringBuilder();
				last = -1;
			} else if (hex != null && s >= 0) {
				int digit = s == 17 ? last : s;
				if (digit < 0) {
					hex = null;
					continue;
				}
				hex.append(Character.forDigit(digit, 16));
				last = s == 17 ? -1 : s;
			}
		}
		return null;
	}

	private int symbol(byte[] pcm, int off, int n) {
		int best = -1;
		double bestPower = 1e9;
		for (int i = 0; i < SYMBOLS; i++) {
			double w = 2 * Math.PI * (1400 + 250 * i) / rate;
			double coeff = 2 * Math.cos(w), s1 = 0, s2 = 0;
			for (int k = 0; k < n; k++) {
				int sample = (short) ((pcm[off + 2 * k] & 0xff) | (pcm[off + 2 * k + 1] << 8));
				double s0 = sample + coeff * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
			if (power > bestPower) {
				bestPower = power;
				best = i;
			}
		}
		return best;
	}

	private static String decode(StringBuilder hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(b, StandardCharsets.UTF_8);
	}
}
