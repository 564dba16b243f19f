/*
 * Shows a voice-note dialog that cannot be cancelled and whose Record and Play buttons capture
 * microphone audio as 16-bit PCM at 8000 Hz into a byte array in memory and play that array back,
 * each on its own worker thread. The volatile flags isRecording and isPlaying are the signal
 * between the UI thread and those workers: clearing a flag ends the worker's loop, and the stop
 * paths then join the thread before stopping and releasing the audio object. The recorded bytes,
 * or a temp file's contents when nothing was recorded, end up in voiceData, readable through
 * getByteVoicedata. OK or Exit reports a result code to the application's user IO, dismisses the
 * dialog and resumes its message loop, while pausing or dismissal releases everything through
 * cleanUp.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CFxVoiceNoteDialog extends DialogFragment implements
        DialogInterface.OnClickListener {

    private static final String LOG_TAG = "CFxVoiceNoteActivity";

    /**
     * mPlayer and mPlayingThread are created together in startPlaying and cleared together in
     * stopPlaying or cleanUp; isPlaying is volatile because the playback thread reads it on each
     * pass and also clears it when writing ends.
     */
    private AudioTrack mPlayer = null;
    private volatile boolean isPlaying = false;
    private Thread mPlayingThread = null;

    /**
     * Recorder state follows the same pattern: the flag is set on the UI thread and polled by the
     * recording thread in collectAudioData.
     */
    private AudioRecord mRecorder = null;
    private Thread mRecordingThread = null;
    private volatile boolean isRecording = false;

    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_DEFAULT;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;

    /**
     * Each read asks for 1024 bytes, while the AudioRecord buffer is 1024 * 2 = 2048 bytes.
     */
    private int BufferElements2Rec = 1024;
    private int BytesPerElement = 2;
    /**
     * Resolved once when the class loads; readVoiceData reads it only when voiceData is null, and
     * cleanUp deletes it.
     */
    private final static String VOICE_FILE = Environment
            .getExternalStorageDirectory() + File.separator + "temp.pcm";

    /**
     * Null until a recording finishes, the temp file is read, or setByteVoicedata supplies the
     * bytes.
     */
    private byte[] voiceData = null;

    /**
     * Set through setVoicenoteText before the dialog is built, to prefill the text box, and
     * replaced with the box's contents when OK is pressed.
     */
    private String sVoicenoteText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final CFxDocumentActivity activity = CFxApplication.GetApplication()
                .GetActiveDocument();
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // With both calls, Back and outside touches do not close the dialog, so it ends through OK
        // or Exit, which also resume the message loop.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setTitle("Voicenote");
        final Button btnPlay;
        final Button btnRecord;
        final Context context = CFxApplication.GetApplication()
                .getApplicationContext();
        LayoutInflater li = LayoutInflater.from(context);

        View v = li.inflate(R.layout.voice_note, null);
        dialog.setView(v);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", this);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", this);

        btnPlay = (Button) v.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The field's value at click time picks start or stop; the label is then chosen
                // from the value after the call, so it reads Stop while playback runs.
                onPlay(isPlaying);
                if (isPlaying) {
                    btnPlay.setText(R.string.stop);
                } else {
                    btnPlay.setText(R.string.play);
                }

            }
        });

        btnRecord = (Button) v.findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same toggle for recording: after startRecording the flag is true and the label
                // becomes Stop, after stopRecording it is false.
                onRecord(isRecording);
                if (isRecording) {
                    btnRecord.setText(R.string.stop);
                } else {
                    btnRecord.setText(R.string.record);
                }

            }
        });

        final EditText txtVoicenoteText = (EditText) v.findViewById(R.id.txtVoicenoteText);

        txtVoicenoteText.setText(sVoicenoteText);

        return dialog;
    }

    // ==========Play========

    private void onPlay(boolean isPlaying) {
        // The parameter shadows the field and carries its value from the click handler.
        if (!isPlaying) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    private void startPlaying() {
        // A finished playback leaves isPlaying false but mPlayer still set, so the next Play click
        // lands here and this call releases that old track before a new one is built.
        stopPlaying();
        isPlaying = true;
        // Loads voiceData from the temp file only if no recording or setter has filled it.
        readVoiceData();
        // Each write hands over at most this many bytes, the minimum stream buffer for mono 16-bit
        // audio at 8000 Hz.
        int bufferSize = AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE,
                PLAYER_CHANNELS, RECORDER_AUDIO_ENCODING);

        mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, PLAYER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize, AudioTrack.MODE_STREAM);

        if (mPlayer != null && voiceData != null) {
            final AudioTrack player = mPlayer;
            final byte[] data = voiceData;
            final int chunkSize = bufferSize;
            mPlayingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    player.play();
                    int offset = 0;
                    // The loop ends when all bytes are written, when stopPlaying or cleanUp clears
                    // isPlaying, or when write returns zero or a negative error code.
                    while (isPlaying && offset < data.length) {
                        int written = player.write(data, offset,
                                Math.min(chunkSize, data.length - offset));
                        if (written <= 0) {
                            break;
                        }
                        offset += written;
                    }
                    // Writing has ended, so the next Play click starts playback again from
                    // the start.
                    isPlaying = false;
                }
            }, "AudioTrack Thread");
            mPlayingThread.start();
        } else {
            Log.d("TCAudio", "audio track is not initialised ");
        }
    }

    private void stopPlaying() {
        if (null != mPlayer) {

            // Clearing the flag first lets the playback loop exit; joining before stop and release
            // means the thread no longer writes when the track is released.
            isPlaying = false;
            joinThread(mPlayingThread);
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            mPlayingThread = null;
        }
    }

    // ==========Play========

    // ==========Record========
    private void onRecord(boolean isRecording) {
        if (!isRecording) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Any earlier voiceData stays in place until the new recording thread replaces it at the end
     * of its loop.
     */
    private void startRecording() {
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, BufferElements2Rec * BytesPerElement);

        mRecorder.startRecording();
        // Set before the thread starts, so the collecting loop sees true on its first check.
        isRecording = true;
        mRecordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                collectAudioData();
            }
        }, "AudioRecorder Thread");
        mRecordingThread.start();
    }

    /**
     * Converts an array of shorts to little-endian bytes and clears the
     * source array.
     *
     * @param sData
     *            Data in short form
     * @return byte[] Byte array of shorts
     */
    private byte[] short2byte(short[] sData) {
        // Example: the sample 0x1234 yields bytes 0x34 then 0x12; the sample -2 (0xFFFE) yields
        // 0xFE then 0xFF, since the shift keeps the sign and the cast keeps the low 8 bits.
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;

    }

    /**
     * Samples are gathered in memory and handed over as voiceData once the loop
     * ends; nothing is written to VOICE_FILE.
     */
    private void collectAudioData() {
        // The byte overload of read is used, so samples arrive as byte pairs without any short
        // conversion.
        byte data[] = new byte[BufferElements2Rec];
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        // This loop ends only when stopRecording or cleanUp clears isRecording on another thread.
        while (isRecording) {
            int read = mRecorder.read(data, 0, BufferElements2Rec);
            // Each pass appends up to 1024 bytes, i.e. 512 16-bit samples, about 64 ms of audio
            // at 8000 Hz for one channel.
            if (read > 0) {
                // Zero or negative counts from read are skipped, so the loop keeps polling instead
                // of ending.
                outStream.write(data, 0, read);
            }

        }

        try {
            // Assigned only after the loop, so once stopRecording's join returns, voiceData holds
            // this recording.
            voiceData = outStream.toByteArray();
            outStream.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    private void stopRecording() {
        if (null != mRecorder) {
            isRecording = false;
            // Joining before stop and release means the collecting thread no longer reads when the
            // recorder is released.
            joinThread(mRecordingThread);
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            mRecordingThread = null;
        }

        // The recording thread has stored voiceData by now, so the temp file is read only when no
        // recording ran.
        readVoiceData();
    }

    // ==========Record========

    private void joinThread(Thread thread) {
        if (thread == null) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status so callers can see it; the stop path then continues
            // without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each field ends up null, so a second call, as when onPause is followed by onDismiss, finds
     * nothing to release and only retries the file delete.
     */
    private void cleanUp() {

        isRecording = false;
        joinThread(mRecordingThread);
        if (mRecorder != null) {
            mRecorder.release();
        }
        mRecorder = null;
        mRecordingThread = null;
        isPlaying = false;
        joinThread(mPlayingThread);
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
        mPlayingThread = null;
        File tmp = new File(VOICE_FILE);
        // The boolean result is ignored; a missing file simply makes delete return false.
        tmp.delete();
    }

    @Override
    public void onPause() {
        super.onPause();
        cleanUp();

    }

    @Override
    public void onDismiss(DialogInterface dialogs) {
        cleanUp();
    }

    /**
     * Returns the field itself rather than a copy.
     */
    public byte[] getByteVoicedata() {
        return this.voiceData;
    }

    public void setByteVoicedata(byte[] voiceData) {
        this.voiceData = voiceData;
    }

    protected void readVoiceData() {
        // Data already present takes precedence: a recording or setter value is never replaced by
        // the file.
        if (voiceData != null)
            return;
        File mSoundFile = new File(VOICE_FILE);
        // File.length() returns 0 for a missing file, so voiceData becomes an empty array and the
        // failed open is logged by the outer catch.
        voiceData = new byte[(int) mSoundFile.length()];
        try {
            FileInputStream in = new FileInputStream(mSoundFile);
            try {
                in.read(voiceData);
                in.close();
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        CFxUserIO userIO = CFxApplication.GetApplication().GetUserIO();

        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Fills voiceData before the result is reported, even if nothing was recorded in this
            // session.
            readVoiceData();
            userIO.SetResult(5100);

            // The dialog passed in is the AlertDialog built in onCreateDialog, so the text box is
            // found in its inflated view.
            final EditText txtVoicenoteText = (EditText) ((Dialog) dialog).findViewById(R.id.txtVoicenoteText);

            setVoicenoteText(txtVoicenoteText.getText().toString());

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {

            userIO.SetResult(-5002);
        }

        // Runs for both buttons, so OK and Exit each close the dialog and then resume the
        // application's message loop.
        dismiss();
        CFxApplication.GetApplication().GetMessageLoop().Resume();
    }

    public void setVoicenoteText(String sVoicenoteText) {
        this.sVoicenoteText = sVoicenoteText;
    }

    public String getVoicenoteText() {
        return sVoicenoteText;
    }

}
