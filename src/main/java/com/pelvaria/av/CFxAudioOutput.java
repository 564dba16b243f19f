/*
 * Plays a byte array of 16-bit mono PCM at 44100 Hz through a streaming AudioTrack and reports
 * start, pause and stop to native callbacks. Playback builds the track on the UI thread and skips
 * a RIFF header when playing from the start. It places a marker at the number of samples to play,
 * so that reaching the end triggers Stop and the stopped callback. The data itself is written on a
 * separate thread. Positions are counted in samples, where the byte offset is samples times 2.
 * Pause adds the played head position to m_iPausePosition, and Resume restarts from that sample.
 */
package com.pelvaria.av;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageQueue;

public class CFxAudioOutput
{
	private static final String LOG_TAG = "CFxAudioOutput";
	private static final int SAMPLE_RATE = 44100;

	private static final int STATE_PLAYING = 0;
	private static final int STATE_PAUSED = 1;
	private static final int STATE_STOPPED = 2;
	private static final int STATE_IDLE = 3;
	private static CFxAudioOutput s_PlayingInstance;
	/**
	 * Sixteen zero bytes, written repeatedly as padding after short data.
	 */
	private static byte[] s_NullBytes = new byte[16];
	private final CFxDocumentActivity m_Document;
	private int m_State = STATE_IDLE;
	private long m_iAddress;
	private AudioTrack m_Player;
	private byte[] m_PlaybackBuffer = null;
	/**
	 * Sample offset into m_PlaybackBuffer where the current segment began, advanced by Pause to
	 * the paused point.
	 */
	private int m_iPausePosition;

	public CFxAudioOutput()
	{
		m_Document = CFxApplication.GetApplication().GetActiveDocument();
	}

	public void SetThis(long a_iThis)
	{
		m_iAddress = a_iThis;
	}

	public long GetThis()
	{
		return m_iAddress;
	}

	private void Stopped()
	{
		CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
		queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable()
		{
			@Override
			public void run()
			{
				// A zero address means no native object is attached, so the callback is skipped.
				if (m_iAddress != 0)
					CFxAudioOutput.this.OnAudioStopped(m_iAddress);
			}
		}));
	}

	public void Playback(final byte[] buffer, final int startPos)
	{
		// startPos counts samples. For a 1000-byte buffer holding 500 samples, any startPos of 500
		// or more stops and reports at once.
		if (startPos * 2 >= buffer.length)
		{
			Stop();
			Stopped();
		}
		else
		{
			m_Document.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final int m_iMinBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
					// Any previous track is stopped and released before it is replaced.
					if (m_Player != null && m_Player.getState() != AudioTrack.STATE_UNINITIALIZED)
					{
						m_Player.stop();
						m_Player.release();
					}
					m_Player = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, m_iMinBufferSize, AudioTrack.MODE_STREAM);
					if (m_Player.getState() == AudioTrack.STATE_UNINITIALIZED)
					{
						Stop();
						Stopped();
						return;
					}

					m_PlaybackBuffer = buffer;
					m_iPausePosition = startPos;
					int skip = startPos;
					// The header is skipped only on a fresh start of a RIFF buffer longer than 44
					// bytes. Skipping 22 samples discards 44 bytes, and m_iPausePosition is set to
					// 22 so that Pause measures from the start of the data.
					if (skip == 0 && buffer.length > 44
						&& buffer[0] == (byte)'R' && buffer[1] == (byte)'I'
						&& buffer[2] == (byte)'F' && buffer[3] == (byte)'F')
					{
						skip = 22;                    // discard 44 bytes of WAVE header
						m_iPausePosition = skip;
					}
					final int bytePos = skip * 2;
					// For a 1044-byte WAV there are 522 - 22 = 500 samples left, so the marker
					// fires after 500 samples.
					final int remaining = (buffer.length / 2 - skip);

					m_Player.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
					{
						@Override
						public void onMarkerReached(AudioTrack track)
						{
							// The marker callback moves to the UI thread so Stop runs there, as
							// with every other caller.
							m_Document.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Stop();
									Stopped();
								}
							});
						}

						@Override
						public void onPeriodicNotification(AudioTrack track)
						{

						}
					});
					m_Player.setNotificationMarkerPosition(remaining);
					// The head is reset to 0 so that the marker and Pause count from this
					// segment's start.
					m_Player.setPlaybackHeadPosition(0);
					m_State = STATE_PLAYING;
					s_PlayingInstance = CFxAudioOutput.this;
					if (m_Player.getState() == AudioTrack.STATE_UNINITIALIZED)
					{
						Stop();
						return;
					}

					CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
					queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable()
					{
						@Override
						public void run()
						{
							if (m_iAddress != 0)
								CFxAudioOutput.this.OnAudioStarted(m_iAddress);
						}
					}));

					new Thread()
					{
						@Override
						public void run()
						{
							m_Player.play();
							// Short data is padded with zeros until the written total reaches the
							// minimum buffer size. For example, 100 bytes against a 3528-byte
							// minimum adds 215 writes of 16 bytes.
							int written = buffer.length - bytePos;
							m_Player.write(buffer, bytePos, buffer.length - bytePos);
							while (written < m_iMinBufferSize)
							{
								m_Player.write(s_NullBytes, 0, s_NullBytes.length);
								written += s_NullBytes.length;
							}
						}
					}.start();
				}
			});
		}
	}

	public void Playback(byte[] buffer)
	{
		Playback(buffer, 0);
	}

	public void Stop()
	{
		if (m_Player != null)
		{
			m_Document.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// m_Player is checked again because an earlier queued Stop may already have
					// cleared it.
					if (m_Player != null)
					{
						if (m_Player.getState() != AudioTrack.STATE_UNINITIALIZED)
						{
							m_Player.stop();
							m_Player.release();
						}
						m_Player = null;
					}
					m_iPausePosition = 0;
					m_PlaybackBuffer = null;
					s_PlayingInstance = null;
					m_State = STATE_STOPPED;
				}
			});
		}
	}

	public void Pause()
	{
		if (m_Player != null)
		{
			m_Document.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (m_Player != null && m_State == STATE_PLAYING)
					{
						int iPlaying = m_Player.getPlayState();
						if (iPlaying == AudioTrack.PLAYSTATE_PLAYING)
						{
							m_Player.pause();
							// The head position counts samples played in this segment. Starting at
							// 22 and playing 1000 samples gives a resume offset of 1022.
							m_iPausePosition += m_Player.getPlaybackHeadPosition();
							m_Player.stop();
							m_Player.release();
							s_PlayingInstance = null;
							m_State = STATE_PAUSED;

							CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
							queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable()
							{
								@Override
								public void run()
								{
									if (m_iAddress != 0)
										CFxAudioOutput.this.OnAudioSuspend(m_iAddress);
								}
							}));
						}
						else
						{
							// A track that has already stopped playing is treated as finished, so
							// it is stopped and reported.
							Stop();
							Stopped();
						}
					}
					else
						Stop();
				}
			});
		}
	}

	public void Resume()
	{
		// Pause releases the track but leaves m_Player set, so this check passes after a pause.
		// Because the stored offset is nonzero, Playback does not apply the header skip again.
		if (m_Player != null && m_PlaybackBuffer != null)
			Playback(m_PlaybackBuffer, m_iPausePosition);
		else
		{
			Stop();
			Stopped();
		}
	}

	public int GetState()
	{
		return m_State;
	}

	public static void StopAll()
	{
		// The field is cleared later, on the UI thread, inside Stop.
		if (s_PlayingInstance != null)
			s_PlayingInstance.Stop();
	}

	public native void OnAudioStarted(long a_iThis);

	public native void OnAudioSuspend(long a_iThis);

	public native void OnAudioStopped(long a_iThis);
}
