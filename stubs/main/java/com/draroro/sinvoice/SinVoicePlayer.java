/*
 * Stand-in for the SinVoice library's com.draroro.sinvoice.SinVoicePlayer (sound pairing: the
 * phone plays the Wi-Fi details as tones that the camera hears). A small working replacement:
 * the text's UTF-8 bytes become hex digits, each digit the tone of its place in the code book
 * (the first 16 symbols); the 17th symbol marks the start and the end, the 18th stands for a
 * digit equal to the one before it. The tones (16-bit PCM, 44.1 kHz, 100 ms each) go out through AudioTrack on the
 * player's own thread, between onPlayStart and onPlayEnd; with repeat, again after muteInterval
 * ms of silence until stop.
 */
package com.draroro.sinvoice;

import java.io.UnsupportedEncodingException;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SinVoicePlayer {
	public interface Listener {
		void onPlayStart();

		void onPlayEnd();
	}

	private static final int SAMPLE_RATE = 44100;
	private static final int TONE_MS = 100;
	private static final int BASE_FREQ = 1400;
	private static final int FREQ_STEP = 250;

	private final String codeBook;
	private Listener listener;
	private volatile boolean playing;
	private Thread thread;

	public SinVoicePlayer(String codeBook) {
		this.codeBook = codeBook;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void play(final String text, final boolean repeat, final int muteInterval) {
		stop();
		final byte[] pcm = toPcm(encode(text));
		playing = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
						Math.max(minBuf, 4096), AudioTrack.MODE_STREAM);
				if (listener != null) {
					listener.onPlayStart();
				}
				track.play();
				try {
					do {
						for (int off = 0; off < pcm.length && playing; off += 4096) {
							track.write(pcm, off, Math.min(4096, pcm.length - off));
						}
						if (repeat && playing) {
							Thread.sleep(muteInterval);
						}
					} while (repeat && playing);
				} catch (InterruptedException e) {
					// stopped during the silence
				}
				track.stop();
				track.release();
				playing = false;
				if (listener != null) {
					listener.onPlayEnd();
				}
			}
		}, "SinVoicePlayer");
		thread.start();
	}

	public void stop() {
		Thread t = thread;
		if (t != null && playing) {
			playing = false;
			t.interrupt();
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		thread = null;
	}

	/** The text as symbols of the code book: start mark, hex digits of its bytes, end mark. */
	String encode(String text) {
		byte[] bytes;
		try {
			bytes = (text == null ? "" : text).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = new byte[0];
		}
		StringBuilder out = new StringBuilder().append(codeBook.charAt(16));
		int last = -1;
		for (byte b : bytes) {
			for (int digit : new int[] { (b >> 4) & 0xf, b & 0xf }) {
				out.append(codeBook.charAt(digit == last ? 17 : digit));
				last = digit == last ? -1 : digit;
			}
		}
		return out.append(codeBook.charAt(16)).toString();
	}

	/** 16-bit little-endian mono PCM, one tone per symbol. */
	private byte[] toPcm(String symbols) {
		int perTone = SAMPLE_RATE * TONE_MS / 1000;
		byte[] pcm = new byte[2 * perTone * symbols.length()];
		for (int i = 0; i < symbols.length(); i++) {
			double freq = BASE_FREQ + FREQ_STEP * codeBook.indexOf(symbols.charAt(i));
			for (int s = 0; s < perTone; s++) {
				int v = (int) (Math.sin(2 * Math.PI * freq * s / SAMPLE_RATE) * 0x5fff);
				pcm[2 * (i * perTone + s)] = (byte) v;
				pcm[2 * (i * perTone + s) + 1] = (byte) (v >> 8);
			}
		}
		return pcm;
	}
}
