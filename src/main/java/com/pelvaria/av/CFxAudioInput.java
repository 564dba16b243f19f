/*
 * Records 16-bit mono PCM at 44100 Hz from the microphone and hands it to native code. The native
 * side stores its object address through SetThis, and that address is passed back with every
 * callback. Record first makes sure the app has the RECORD_AUDIO permission. It then starts a
 * thread that reads chunks and posts started, data and stopped callbacks through the application
 * message queue. Stop ends that loop from the UI thread, and the thread then releases the
 * recorder. The static instance field lets StopAll reach whichever recorder last started.
 */
package com.pelvaria.av;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.WaitObject;

public class CFxAudioInput
{
	private static final String LOG_TAG = "CFxAudioInput";
	private static final int SAMPLE_RATE = 44100;

	private static final int STATE_RECORDING = 0;
	private static final int STATE_STOPPED = 2;
	private static final int STATE_IDLE = 3;

	/**
	 * Set by the capture thread once recording has begun, and cleared by Stop or StopAll.
	 */
	private static CFxAudioInput s_RecordingInstance;
	private int m_State = STATE_IDLE;
	private boolean m_bPermissionAccepted;
	private final CFxDocumentActivity m_Document;
	/**
	 * Address supplied by native code through SetThis and passed unchanged to every native
	 * callback.
	 */
	private long m_iAddress;
	private AudioRecord m_Recorder;
	private int m_iMinBufferSize;

	public CFxAudioInput()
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

	/**
	 * Returns true at once if permission was accepted earlier or is already granted. Otherwise it
	 * requests RECORD_AUDIO under request code 3 and blocks the calling thread until the listener
	 * reports the user's answer.
	 */
	public boolean IsRecordingAllowed()
	{
		if (!m_bPermissionAccepted
			&& ActivityCompat.checkSelfPermission(m_Document, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			final WaitObject waitForPermission = new WaitObject();
			m_bPermissionAccepted = false;
			m_Document.setOnPermissionResultListener(3, new CFxDocumentActivity.OnPermissionResultListener()
			{
				@Override
				public void onPermissionResult(boolean a_bPermissionAccepted)
				{
					m_bPermissionAccepted = a_bPermissionAccepted;
					waitForPermission.resume();
				}
			});
			ActivityCompat.requestPermissions(m_Document, new String[]{Manifest.permission.RECORD_AUDIO}, 3);
			// m_bPermissionAccepted is read only after the listener's resume, so it holds the
			// user's answer rather than the false set above.
			waitForPermission.suspend();
			if (!m_bPermissionAccepted)
				return false;
		}
		m_bPermissionAccepted = true;
		return true;
	}

	public void Record()
	{
		if (IsRecordingAllowed())
		{
			// The minimum buffer size for this format serves as the recorder buffer, the read size
			// and the chunk length.
			m_iMinBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			m_Recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, m_iMinBufferSize);
			// A recorder that failed to initialize is dropped, so Record then returns without
			// starting a thread.
			if (m_Recorder.getState() == AudioRecord.STATE_UNINITIALIZED)
				m_Recorder = null;
			if (m_Recorder != null)
			{
				new Thread()
				{
					@Override
					public void run()
					{
						// One buffer is reused for every read on this thread.
						final byte[] buffer = new byte[m_iMinBufferSize];
						m_Recorder.startRecording();
						s_RecordingInstance = CFxAudioInput.this;
						m_State = STATE_RECORDING;

						final CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();

						queue.PostMessage(queue.new CFxWorkingThreadAction(new Runnable()
						{
							@Override
							public void run()
							{
								CFxAudioInput.this.OnAudioRecordingStarted(m_iAddress);
							}
						}));

						// The loop ends once Stop calls stop on the recorder. The count returned
						// by read is forwarded as is, including any negative error code.
						while (m_Recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
						{
							final int iByteCount = m_Recorder.read(buffer, 0, m_iMinBufferSize);
							// The copy is needed because the next read overwrites the buffer
							// before the queued callback runs.
							final byte[] chunk = buffer.clone();
							queue.PostMessage(queue.new CFxWorkingThreadAction(new Runnable()
							{
								@Override
								public void run()
								{
									CFxAudioInput.this.OnAudioRecorded(m_iAddress, chunk, iByteCount);
								}
							}));
						}
						// The recorder is released on the capture thread, only after the read loop
						// has ended.
						m_Recorder.release();
						queue.PostMessage(queue.new CFxWorkingThreadAction(new Runnable()
						{
							@Override
							public void run()
							{
								CFxAudioInput.this.OnAudioRecordingStopped(m_iAddress);
							}
						}));
					}
				}.start();
			}
		}
	}

	public void Stop()
	{
		if (m_Recorder != null)
		{
			// The recorder is stopped on the UI thread, and the capture thread notices the state
			// change on its next loop check.
			m_Document.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (m_Recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
						m_Recorder.stop();
					s_RecordingInstance = null;
					m_State = STATE_STOPPED;
				}
			});
		}
	}

	public int GetState()
	{
		return m_State;
	}

	public static void StopAll()
	{
		if (s_RecordingInstance != null)
		{
			s_RecordingInstance.Stop();
			s_RecordingInstance = null;
		}
	}

	public native void OnAudioRecordingStarted(long a_iThis);

	public native void OnAudioRecorded(long a_iThis, byte[] a_Buffer, int a_iByteCount);

	public native void OnAudioRecordingStopped(long a_iThis);
}
