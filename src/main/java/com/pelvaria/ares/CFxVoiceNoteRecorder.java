/*
 * Records microphone audio as 16-bit mono PCM at 8000 Hz into an in-memory buffer while an
 * in-place button is held, and plays a given PCM byte array back through an AudioTrack with play,
 * pause and stop buttons beside an editable description field. The static entry points look up the
 * active document's instance, set or clear bits in m_iRunning, and delegate to the instance
 * methods. Recording ends when the button is released: StopRecord stops the AudioRecord, and the
 * reader thread then sets result 5014 and exits the application's message loop. Every view change
 * is posted to the UI thread and goes into the main_layout RelativeLayout. The expected order is
 * RecordVoiceNote then GetVoiceNoteAudioData, and PlayVoiceNote then FinishPlaying, with Stop
 * cancelling whichever of the two is active.
 */
package com.pelvaria.ares;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CFxVoiceNoteRecorder {

    private static final String LOG_TAG = "CFxVoiceRecorder";

    /**
     * Image button that sends clicks to OnClicked and touch down and up to OnPressed and
     * OnReleased; the three hooks do nothing here and are overridden by the anonymous record, play
     * and stop buttons.
     */
    class CFxInplaceControl extends ImageButton implements View.OnClickListener, View.OnTouchListener
    {
        public CFxInplaceControl(Context context)
        {
            super(context);

            this.setBackgroundResource(R.drawable.inplace_button_shape);

            this.setOnClickListener(this);
            this.setOnTouchListener(this);
        }

        @Override
        public void onClick(View view)
        {
            OnClicked();
        }

        public void OnClicked()
        {

        }

        public void OnPressed()
        {

        }

        public void OnReleased()
        {

        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Only ACTION_DOWN and ACTION_UP are forwarded, so a move or an ACTION_CANCEL never
            // reaches OnReleased.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                OnPressed();
            else            if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                OnReleased();

            // Returning false leaves the event unconsumed, so the ImageButton still processes it
            // and onClick fires after the up event.
            return    false;
        }
    };

    /**
     * Shared by recorder and player; with 16-bit mono samples one frame is 2 bytes, so one second
     * of audio is 16000 bytes.
     */
    private final int SAMPLE_RATE = 8000;

    AudioTrack m_Player;
    AudioTrack.OnPlaybackPositionUpdateListener m_UpdateListener = null;

    /**
     * Resume point counted in frames, not bytes; StartPLaying doubles it to get the byte offset
     * into m_RecordBuffer.
     */
    private int m_iPlayerPosition;

    /**
     * Holds captured PCM while recording, and the clip to play once PlayRecord has copied it in.
     */
    ByteArrayOutputStream m_RecordBuffer;

    CFxDocumentActivity m_Document = null;
    int m_iOffset;
    int m_iButtonSize;

    CFxInplaceControl	m_RecordButton;
    CFxInplaceControl	m_PlayButton;
    CFxInplaceControl	m_StopButton;
    TextView			m_Explanation;
    EditText			m_Description;

    AudioRecord m_Recorder;
    /**
     * Set by Stop, or by StopRecord when no recorder exists; GetVoiceNoteAudioData then returns
     * one byte of -1 instead of audio.
     */
    boolean m_bCanceled;
    Thread              m_PlayerThread;
    /**
     * Cleared by PausePlaying; while still true when the play thread's write returns, that thread
     * invokes onMarkerReached itself.
     */
    boolean             m_MustCallOnMarkerReached;
    int                 m_iMinBufferSize;
    /**
     * Bit mask of ACTION_RECORD (1) and ACTION_PLAY (2); IsRunning reports whether any bit is set.
     */
    int                 m_iRunning;

    public CFxVoiceNoteRecorder(CFxDocumentActivity document)
    {
        int             iMinBuffSize;

        m_Document = document;
        m_RecordButton = null;
        m_PlayButton = null;
        m_StopButton = null;
        m_PlayerThread = null;
        m_iRunning = 0;
        m_bCanceled = false;

        // set up the AudioTrack
        iMinBuffSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Stream-mode track of minimum size; audio reaches it only through the blocking write in
        // m_PlayerThread.
        m_Player = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, iMinBuffSize, AudioTrack.MODE_STREAM);

        // At the end marker the UI returns to its idle play state on the UI thread: description
        // editable, play icon back, stop button hidden, track stopped and position rewound to
        // frame 0.
        m_UpdateListener =    new AudioTrack.OnPlaybackPositionUpdateListener()
        {
            @Override
            public void onMarkerReached(AudioTrack audioTrack)
            {
                m_Document.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        EnableDescription(true);
                        if (m_PlayButton != null)
                            m_PlayButton.setImageResource(R.drawable.play_aktiv);
                        if (m_StopButton != null)
                            m_StopButton.setVisibility(View.GONE);

                        m_Player.stop();
                        m_iPlayerPosition = 0;
                    }
                });
            }

            @Override
            public void onPeriodicNotification(AudioTrack audioTrack) {

            }
        };
        m_Player.setPlaybackPositionUpdateListener(m_UpdateListener);

        // set up the explanation and description views and the button size
        m_Explanation    = new TextView(m_Document);
        m_Explanation.setBackgroundResource(R.drawable.voice_note_explanation);
        m_Explanation.setTextAppearance(m_Document, R.style.KeywordItemText);
        // Horizontal padding is twice the vertical padding, for both the explanation and the
        // description views.
        int padding = (int)m_Document.getResources().getDimension(R.dimen.voice_note_explanation_padding);
        m_Explanation.setPadding(2 * padding, padding, 2 * padding, padding);

        m_Description = new EditText(m_Document);
        m_Description.setBackgroundResource(R.drawable.voice_note_description);
        m_Description.setTextAppearance(m_Document, R.style.RibbonItemText);
        m_Description.setPadding(2 * padding, padding, 2 * padding, padding);
        m_Description.setMaxEms(140);


        // Read once here and used by every placement method as the button edge length and the
        // vertical shift of explanation and description.
        m_iButtonSize = (int)m_Document.getResources().getDimension(R.dimen.inplace_button_size);
        m_iOffset = (int)m_Document.getResources().getDimension(R.dimen.voice_note_offset);
    }

    /**
     * Builds a microphone AudioRecord at the minimum buffer size; if it fails to initialise it is
     * released and left null, which OnPressed and StopRecord treat as having no recorder, and
     * StartRecord retries on its next call.
     */
    private void    initializeRecorder()
    {
        m_iMinBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        m_Recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, m_iMinBufferSize);

        if (m_Recorder.getState() == AudioRecord.STATE_UNINITIALIZED)
        {
            m_Recorder.release();
            m_Recorder = null;
        }
    }

    boolean                 m_permissionAccepted;

    /**
     * Stopping the AudioRecord makes the reader thread's loop condition false, so that thread
     * finishes and exits the message loop; the view removals are posted to the UI thread.
     */
    public void StopRecord()
    {
        if (m_Recorder == null)
        {
            m_bCanceled = true;
            return;
        }

        // Stop is skipped when the button was released without capture having started.
        if (m_Recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            m_Recorder.stop();

        m_Document.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                RemoveView(m_RecordButton);
                RemoveView(m_Explanation);
            }
        });
    }

    /**
     * On API 23 and later without RECORD_AUDIO, requests it with code 3 and suspends the calling
     * thread until the matching listener reports; returns false if it was denied. Otherwise it
     * makes sure the recorder and record button exist, empties the buffer and shows the button and
     * explanation; capture itself starts only when the button is pressed.
     */
    public boolean StartRecord(int x, int y)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(m_Document, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                WaitObject waitForPermission = new WaitObject();
                // Reset before each request so a grant from an earlier request cannot carry over.
                m_permissionAccepted = false;
                m_Document.setOnPermissionResultListener(3, new CFxDocumentActivity.OnPermissionResultListener() {
                    @Override
                    public void onPermissionResult(boolean acc) {
                        m_permissionAccepted = acc;
                        waitForPermission.resume();
                    }
                });
                ActivityCompat.requestPermissions(m_Document, new String[]{Manifest.permission.RECORD_AUDIO}, 3);
                // Blocks here until the listener calls resume with the user's answer.
                waitForPermission.suspend();

                if (!m_permissionAccepted) {
                    return false;
                }
            }
        }

        if (m_Recorder == null)
        {
            initializeRecorder();
        }
        if (m_RecordButton == null)
        {
            // Created once and reused for later recordings; pressing starts capture and releasing
            // calls StopRecord.
            m_RecordButton = new CFxInplaceControl(m_Document)
            {
                public Thread m_RecordThread;

                public void OnReleased()
                {
                    StopRecord();
                }

                public void OnPressed()
                {
                    if (m_Recorder == null)
                        return;

                    // replace the image
                    m_RecordButton.setImageResource(R.drawable.rec_recording);

                    // Drains the recorder into m_RecordBuffer in chunks of at most
                    // m_iMinBufferSize bytes; a read result of zero or a negative error code is
                    // skipped rather than written.
                    m_RecordThread = new Thread()
                    {
                        public void run()
                        {
                            byte[] aoBuffer = new byte[m_iMinBufferSize];

                            while (m_Recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                            {
                                int iNewSize;

                                iNewSize = m_Recorder.read(aoBuffer, 0, m_iMinBufferSize);
                                if (iNewSize > 0)
                                    m_RecordBuffer.write(aoBuffer, 0, iNewSize);
                            }

                            // Runs once capture has stopped, handing result 5014 to user IO and
                            // ending the message loop that the caller is waiting in.
                            CFxApplication.GetApplication().GetUserIO().SetResult(5014);
                            CFxApplication.GetApplication().GetMessageLoop().Exit();
                        }
                    };

                    // Recording must start before the thread does, or the loop condition would
                    // already be false and the thread would end at once.
                    m_Recorder.startRecording();
                    m_RecordThread.start();

                }
            };
        }

        // replace the image
        m_RecordButton.setImageResource(R.drawable.rec_aktiv);

        // A fresh buffer per call keeps a new recording from appending to the previous one.
        m_RecordBuffer = new ByteArrayOutputStream();

        // AddButton adds another m_iButtonSize, so when it fits the button's left edge ends up at
        // x + 2 * m_iButtonSize.
        AddButton(m_RecordButton, x + m_iButtonSize, y);
        PlaceExplanation(R.string.voice_note_recording_explanation, x, y);
        return true;
    }

    /**
     * Shows the play button, explanation and description, adds the stop button hidden, then
     * replaces m_RecordBuffer with a copy of audioData and rewinds to frame 0; playback waits for
     * a click on the play button.
     */
    private void PlayRecord(byte[] audioData, String sDescription, int x, int y)
    {
        if (m_PlayButton == null)
        {
            // Picks its action from the track state: stopped starts from m_iPlayerPosition,
            // playing pauses, paused resumes, and the icon toggles between play and pause to
            // match.
            m_PlayButton = new CFxInplaceControl(m_Document)
            {
                public void OnClicked()
                {
                    if (m_Player.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
                    {
                        m_StopButton.setVisibility(View.VISIBLE);
                        m_PlayButton.setImageResource(R.drawable.pause_aktiv);
                        StartPLaying();
                    }
                    else if (m_Player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                    {
                        PausePlaying();
                        m_PlayButton.setImageResource(R.drawable.play_aktiv);
                    }
                    else if (m_Player.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
                    {
                        StartPLaying();
                        m_StopButton.setVisibility(View.VISIBLE);
                        m_PlayButton.setImageResource(R.drawable.pause_aktiv);
                    }
                }
            };
        }

        // replace the image
        m_PlayButton.setImageResource(R.drawable.play_aktiv);

        AddButton(m_PlayButton, x + m_iButtonSize, y);
        PlaceExplanation(R.string.voice_note_playing_explanation, x, y);
        PlaceDescription(sDescription, x, y);

        // replace the image
        if (m_StopButton == null)
        {
            // Halts playback, rewinds to frame 0 and hides itself until the next start.
            m_StopButton = new CFxInplaceControl(m_Document)
            {
                public void OnClicked()
                {
                    StopPlaying();
                    m_PlayButton.setImageResource(R.drawable.play_aktiv);
                    m_StopButton.setVisibility(View.GONE);
                }
            };
            m_StopButton.setImageResource(R.drawable.stop_aktiv);
        }

        // With room to the right, AddButton places the stop button at x + 3 * m_iButtonSize, one
        // width right of the play button.
        AddButton(m_StopButton, x + 2 * m_iButtonSize, y);
        // Posted after AddButton's runnable, so the button is added first and then hidden; the
        // play button shows it when playback starts.
        m_Document.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                m_StopButton.setVisibility(View.GONE);
            }
        });

        if (m_RecordBuffer != null)
        {
            try {
                m_RecordBuffer.close();
                m_RecordBuffer = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Stopping and rewinding here makes every newly loaded clip begin at frame 0.
        m_Player.stop();
        m_iPlayerPosition = 0;
        m_RecordBuffer = new ByteArrayOutputStream();
        m_RecordBuffer.write(audioData, 0, audioData.length);

        m_Player.setPlaybackHeadPosition(m_iPlayerPosition);
    }

    /**
     * Pause then flush drops the queued audio so sound ends immediately, and the position returns
     * to frame 0.
     */
    protected void StopPlaying()
    {
        m_Player.pause();
        m_Player.flush();
        m_iPlayerPosition = 0;
        m_PlayerThread = null;
        EnableDescription(true);
    }

    /**
     * The flag is cleared first so the play thread does not fire onMarkerReached itself. The head
     * position in frames is added to the resume point; pausing half a second into a clip played
     * from the start adds 4000, so the next StartPLaying writes from byte 8000.
     */
    protected void PausePlaying()
    {
        m_MustCallOnMarkerReached = false;
        m_Player.pause();
        m_iPlayerPosition += m_Player.getPlaybackHeadPosition();
    }

    /**
     * Playback runs on a new thread because the write blocks while data is queued; the description
     * is locked until playback ends or is stopped.
     */
    protected void StartPLaying()
    {
        EnableDescription(false);
        m_PlayerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                m_MustCallOnMarkerReached = true;
                m_Player.stop();
                m_Player.flush();
                // Frames left to play: a 32000-byte clip paused at frame 4000 gives 16000 - 4000 =
                // 12000.
                int ps = m_RecordBuffer.size() / 2 - m_iPlayerPosition;
                m_Player.setNotificationMarkerPosition(ps);
                m_Player.setPlaybackHeadPosition(m_iPlayerPosition);
                m_Player.play();
                // One blocking write sends every remaining byte, starting at byte offset
                // m_iPlayerPosition * 2.
                m_Player.write(m_RecordBuffer.toByteArray(), m_iPlayerPosition * 2, m_RecordBuffer.size() - m_iPlayerPosition * 2);
                // the marker callback may not have fired; trigger it manually
                if (m_Player.getState() == AudioTrack.STATE_INITIALIZED && m_MustCallOnMarkerReached) {
                    // The listener does not touch this flag, so after a write with no pause in
                    // between this branch runs and resets the UI.
                    m_MustCallOnMarkerReached = false;
                    m_UpdateListener.onMarkerReached(m_Player);
                    Log.w(LOG_TAG, "missing call to markerReached");
                }
            }
        });
        m_PlayerThread.start();
    }

    /**
     * Places a square button of m_iButtonSize in the main layout, shifting it so it stays inside
     * the visible area. The usable width excludes the ribbon bar when it is visible. With a height
     * of 800 and _iY of 750 the bottom is 850, so the top becomes 850 - 200 = 650 for a 100-pixel
     * button; with a width of 1000 and _iX of 950 the right is 1050, so leftMargin becomes 950 -
     * 200 = 750.
     */
    private void AddButton(CFxInplaceControl Button, int x, int y)
    {
        final CFxInplaceControl	_Button = Button;
        final int _iX = x;
        final int _iY = y;

        m_Document.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                RelativeLayout rel = (RelativeLayout) m_Document.findViewById(R.id.main_layout);
                RelativeLayout.LayoutParams layoutParamsDrawing = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int iMaxX = rel.getWidth();
                int iMaxY = rel.getHeight();

                if (CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().isVisible())
                    iMaxX -= CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().getWidth();

                int iRight = _iX + m_iButtonSize;
                int iBottom = _iY + m_iButtonSize;
                int iTop;

                if (iBottom > iMaxY)
                    iTop = iBottom - m_iButtonSize * 2;
                else
                    iTop = _iY;

                if (iRight > iMaxX)
                    layoutParamsDrawing.leftMargin = _iX - m_iButtonSize * 2;
                else
                    layoutParamsDrawing.leftMargin = _iX + m_iButtonSize;

                layoutParamsDrawing.topMargin = iTop;
                layoutParamsDrawing.width = m_iButtonSize;
                layoutParamsDrawing.height = m_iButtonSize;

                rel.addView(_Button, layoutParamsDrawing);
            }
        });
    }

    /**
     * Shows the explanation text to the right of the given point, or three button widths to its
     * left when the right edge would pass the layout width; its top sits m_iOffset above y.
     */
    private void PlaceExplanation(int idResourceText, int x, int y)
    {
        final int			idRes = idResourceText;
        final int			_X = x;
        final int			_Y = y;

        m_Document.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                m_Explanation.setText(idRes);

                RelativeLayout rel = (RelativeLayout) m_Document.findViewById(R.id.main_layout);
                RelativeLayout.LayoutParams layoutParamsDrawing = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int iOffset = 0;

                int iMaxX = rel.getWidth();
                int iMaxY = rel.getHeight();

                int iRight = _X + m_iButtonSize;

                if (_Y + m_iButtonSize > iMaxY)
                    iOffset = m_iButtonSize;

                if (iRight > iMaxX)
                    layoutParamsDrawing.leftMargin = _X - m_iButtonSize * 3;
                else
                    layoutParamsDrawing.leftMargin = _X + m_iButtonSize;

                layoutParamsDrawing.topMargin = _Y - m_iOffset;

                rel.addView(m_Explanation, layoutParamsDrawing);
            }
        });
    }

    private void PlaceDescription(String sDesc, int x, int y)
    {
        final int _X = x;
        final int _Y = y;
        final String sDescription = sDesc;

        m_Document.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // sDesc must be non-null because isEmpty is called on it; an empty value only sets
                // a hint and leaves any text the field already holds.
                if (!sDescription.isEmpty())
                    m_Description.setText(sDescription);
                else
                    m_Description.setHint("Add a message here...");

                RelativeLayout rel = (RelativeLayout) m_Document.findViewById(R.id.main_layout);
                RelativeLayout.LayoutParams layoutParamsDrawing = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParamsDrawing.leftMargin = _X + m_iButtonSize;
                // Placed m_iOffset below y, mirroring the explanation placed m_iOffset above it.
                layoutParamsDrawing.topMargin = _Y + m_iOffset;

                rel.addView(m_Description, layoutParamsDrawing);
            }
        });
    }

    /**
     * Posted to the UI thread because the play thread and the marker listener call it too.
     */
    private void EnableDescription(boolean bEnable)
    {
        final boolean _bEnable = bEnable;

        m_Document.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                m_Description.setEnabled(_bEnable);
            }
        });
    }

    /**
     * The record bit is set before StartRecord, which may block for the permission answer, and it
     * is cleared again if recording could not start.
     */
    public static boolean RecordVoiceNote(int x, int y)
    {
        CFxVoiceNoteRecorder    nc = CFxApplication.GetApplication().GetActiveDocument().GetVoiceNoteRecorder();

        nc.m_bCanceled = false;
        nc.m_iRunning |= ACTION_RECORD;

        boolean bStarted = nc.StartRecord(x, y);
        if (!bStarted)
            nc.m_iRunning &= ~ACTION_RECORD;
        return bStarted;
    }

    /**
     * Stops capture and clears the record bit, then returns the captured bytes, or a single byte
     * of -1 when the session was cancelled.
     */
    public static byte[] GetVoiceNoteAudioData()
    {
        CFxVoiceNoteRecorder    nc = CFxApplication.GetApplication().GetActiveDocument().GetVoiceNoteRecorder();

        nc.StopRecord();
        nc.m_iRunning &= ~ACTION_RECORD;

        if (nc.m_bCanceled)
        {
            nc.m_RecordBuffer = new ByteArrayOutputStream();
            nc.m_RecordBuffer.write(-1);
        }

        return nc.m_RecordBuffer.toByteArray();
    }

    /**
     * Marks playback as active and shows the controls; sound starts only when the user clicks
     * play.
     */
    public static void PlayVoiceNote(byte[] audioData, String sDescription, int x, int y)
    {
        CFxVoiceNoteRecorder    nc = CFxApplication.GetApplication().GetActiveDocument().GetVoiceNoteRecorder();

        nc.m_bCanceled = false;
        nc.m_iRunning |= ACTION_PLAY;

        nc.PlayRecord(audioData, sDescription, x, y);
    }

    static private final int ACTION_PLAY = 2;
    static private final int ACTION_RECORD = 1;

    /**
     * Clears the play bit, tears down the playback UI and returns the description the user
     * entered.
     */
    static public String FinishPlaying()
    {
        CFxVoiceNoteRecorder    nc = CFxApplication.GetApplication().GetActiveDocument().GetVoiceNoteRecorder();

        nc.m_iRunning &= ~ACTION_PLAY;
        return nc.StopVoicePlayback();
    }

    /**
     * Result -5005 is handed to user IO before the message loop exits, so the code waiting in that
     * loop sees playback as aborted.
     */
    static public void StopVoiceNote()
    {
        CFxMessageLoop  ml = CFxApplication.GetApplication().GetMessageLoop();

        CFxApplication.GetApplication().GetUserIO().SetResult(-5005);
        ml.Exit();
    }

    /**
     * The view removals are posted, but the description text is read right away, so the value
     * returned is the field's content at the moment of the call.
     */
    private String StopVoicePlayback()
    {
        StopPlaying();
        RemoveView(m_StopButton);
        RemoveView(m_PlayButton);
        RemoveView(m_Explanation);
        RemoveView(m_Description);

        // hide the soft keyboard if it is opened
        InputMethodManager inputManager = (InputMethodManager) CFxApplication.GetApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The description field's window token is used because it is the view that opens the soft
        // keyboard.
        inputManager.hideSoftInputFromWindow(m_Description.getWindowToken(),0);

        CharSequence    csDesc = m_Description.getText();
        StringBuilder   ostr = new StringBuilder(csDesc.length());

        ostr.append(csDesc);

        String sDescription = ostr.toString();

        return    ostr.toString();
    }

    private void RemoveView(View vw)
    {
        final View _vw = vw;

        m_Document.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                RelativeLayout relMain = (RelativeLayout) m_Document.findViewById(R.id.main_layout);

                relMain.removeView(_vw);
            }
        });
    }

    public boolean IsRunning()
    {
        return    m_iRunning != 0;
    }

    /**
     * m_bCanceled is set first so GetVoiceNoteAudioData returns the -1 byte; recording takes
     * precedence when both bits are set and is ended as if the button had been released.
     */
    public void Stop()
    {
        m_bCanceled = true;
        if ((m_iRunning & ACTION_RECORD) != 0)
            m_RecordButton.OnReleased();
        else if ((m_iRunning & ACTION_PLAY) != 0)
            StopVoiceNote();
    }
}
