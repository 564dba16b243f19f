/*
 * Builds a numeric spin box from a text field followed by a decrement button and an increment
 * button, with the current value kept in m_iValue. Button presses change the value by
 * m_iSingleStep at once, clamped to m_iMin and m_iMax, and then repeat on a timer while the button
 * is held. A text watcher parses and clamps typed text. User-driven changes reach native
 * onValueChanged through the application's message queue. The text itself is written on the UI
 * thread, and losing focus resets it to the stored value.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.content.res.AppCompatResources;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Timer;
import java.util.TimerTask;

public class CFxSpinBox extends CFxHorizontalGroupBox implements CFxLayoutItem {
    protected final CFxPreferableSizeHandler m_PreferableSize = new CFxPreferableSizeHandler();
    protected long m_iAddress;
    private int m_iMin = 0;
    private int m_iMax = 99;
    private int m_iSingleStep = 1;
    private int m_iValue = 0;
    /**
     * Non-null only while a button is held; each call to timer cancels and replaces it.
     */
    private Timer runningTimer;
    private final CFxTextEdit m_edit;
    private final CFxToolButton m_incButton, m_decButton;

    public CFxSpinBox() {
        super();
        m_edit = new CFxTextEdit();
        m_incButton = new CFxToolButton();
        m_decButton = new CFxToolButton();
        Init();
    }
    /**
     * The three children get the Context and attributes passed here. Every constructor assigns the
     * final children before Init, which wires them up.
     */
    public CFxSpinBox(Context context, AttributeSet attrs, int defStyle) {
        m_edit = new CFxTextEdit(context, attrs, defStyle);
        m_incButton = new CFxToolButton(context, attrs, defStyle);
        m_decButton = new CFxToolButton(context, attrs, defStyle);
        Init();
    }
    public CFxSpinBox(Context context, AttributeSet attrs) {
        m_edit = new CFxTextEdit(context, attrs);
        m_incButton = new CFxToolButton(context, attrs);
        m_decButton = new CFxToolButton(context, attrs);
        Init();
    }
    public CFxSpinBox(Context context) {
        m_edit = new CFxTextEdit(context);
        m_incButton = new CFxToolButton(context);
        m_decButton = new CFxToolButton(context);
        Init();
    }
    public native void onValueChanged(long iAddress, int Value);

    @Override
    public void SetThis(long iThis) {
        m_iAddress = iThis;
    }

    @Override
    public long GetThis() {
        return m_iAddress;
    }

    public void SetValue(int Value) {
        // Stores the value without clamping and does not report it directly. The posted text
        // change then runs the text watcher. In range, the parsed number equals m_iValue and
        // nothing is reported. Out of range, for example 150 with maximum 99, the watcher stores
        // 99 and reports it.
        m_iValue = Value;
        final int Val = Value;
        Runnable Action = new Runnable() {
            @Override
            public void run() {
                String Value = String.valueOf(Val);
                m_edit.setText(Value);
            }
        };
        CFxApplication.GetApplication().RunOnUIThread(Action);
    }

    /**
     * Runs the native callback as a working-thread action on the message queue rather than on the
     * caller's thread, with the value captured at call time.
     */
    private void CallListener(final int Value) {
        final CFxSpinBox This = this;

        CFxMessageQueue Queue = CFxApplication.GetApplication().GetMessageQueue();
        CFxMessageQueue.CFxWorkingThreadUIAction Event = Queue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                This.onValueChanged(This.m_iAddress, Value);
            }
        });
        Queue.PostMessage(Event);
    }

    /**
     * Used for user-driven changes: updates the field and text, then reports. Callers pass an
     * already clamped value, so the text watcher finds it equal to m_iValue and does not report it
     * a second time.
     */
    private void ChangeValue(int Value) {
        SetValue(Value);
        CallListener(Value);
    }

    // Repeats the step while a button is held; an increment of 0 stops it.
    private void timer(final int increment) {
        // Cancelling first means at most one repeat timer exists, so a second press or a release
        // ends the previous one.
        if (runningTimer != null) {
            runningTimer.cancel();
            runningTimer = null;
        }

        if (increment != 0) {
            runningTimer = new Timer();
            // Ticks on the Timer's own thread, and each step is applied on the UI thread: first
            // repeat after 400 ms, then every 100 ms. Held
            // for 1 s, that is one immediate step plus about seven repeats. At a bound the value
            // stops changing, but the timer keeps running until release.
            runningTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            int Value = m_iValue + increment;

                            if (Value < m_iMin) Value = m_iMin;
                            if (Value > m_iMax) Value = m_iMax;

                            // Reporting only on a real change keeps a button held at a bound from
                            // sending the same value every 100 ms.
                            if (Value != m_iValue) {
                                ChangeValue(Value);
                            }
                        }
                    });
                }
            }, 400, 100);
        }

    }

    protected void Init() {
        // The text field takes weight 1 and the buttons take 0, so the field absorbs spare width.
        // The views appear in the order added.
        SetSpacing(0);
        AddView(m_edit, 1.0f);
        AddView(m_decButton, 0.0f);
        AddView(m_incButton, 0.0f);

        m_decButton.SetResourceIcon("ic_action_expand");
        m_incButton.SetResourceIcon("ic_action_collapse");
        final int color = getResources().getColor(R.color.vader, null);
        m_decButton.SetBackgroundColor(color);
        m_incButton.SetBackgroundColor(color);
        m_decButton.setOnCFxTouchListener(new CFxToolButton.OnCFxTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                final int action = event.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        // Steps down, or snaps to the minimum when a full step would pass it:
                        // value 2, step 5, minimum 0 gives 0. Already at the minimum, nothing is
                        // reported. The timer starts either way and ends on release or cancel.
                        final int increment = -m_iSingleStep;

                        if (m_iValue - m_iSingleStep >= m_iMin) {
                            ChangeValue(m_iValue - m_iSingleStep);
                        } else if(m_iValue > m_iMin){
                            ChangeValue(m_iMin);
                        }

                        timer(increment);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP: {
                        timer(0);
                        break;
                    }
                }
            }
        });
        m_incButton.setOnCFxTouchListener(new CFxToolButton.OnCFxTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                final int action = event.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        // Mirror of the decrement case: value 97, step 5, maximum 99 gives 99, and
                        // at 99 nothing is reported.
                        if (m_iValue + m_iSingleStep <= m_iMax) {
                            ChangeValue(m_iValue + m_iSingleStep);
                        } else if(m_iValue < m_iMax){
                            ChangeValue(m_iMax);
                        }
                        timer(m_iSingleStep);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP: {
                        timer(0);
                        break;
                    }
                }
            }
        });
        m_edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                int Value;
                // Text that is not an int, such as an empty field, a lone minus sign, 1.5 or a
                // number beyond int range, is ignored and leaves m_iValue unchanged.
                try {
                    Value = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // Clamps without rewriting the text: typing 150 with maximum 99 stores and reports
                // 99, while 150 stays visible until focus leaves.
                if (Value < m_iMin) Value =  m_iMin;
                if (Value > m_iMax) Value = m_iMax;

                if (Value != m_iValue) {
                    m_iValue = Value;
                    CallListener(Value);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                 }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });
        // Captured before being replaced so that the earlier focus listener still runs first.
        final View.OnFocusChangeListener editFocusListener = m_edit.getOnFocusChangeListener();
        m_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editFocusListener.onFocusChange(v, hasFocus);
                // On focus loss the text is reset to m_iValue, which replaces unparsable or
                // out-of-range input. The equality check avoids a needless setText.
                if (!hasFocus) {
                    String text =  String.valueOf(m_iValue);
                    if (!text.equals(m_edit.getText().toString())) {
                        m_edit.setText(text);
                    }

                }
            }
        });

        setBackground(AppCompatResources.getDrawable(CFxApplication.GetApplication(), R.drawable.text_edit));
        m_edit.setTextSize(13);
        m_edit.setTextColor(CFxApplication.GetApplication().getColor(R.color.light));
        m_edit.setSelectAllOnFocus(true);
        m_edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        m_edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        m_edit.setSingleLine(true);
        m_edit.setMaxLines(1);
    }

    /**
     * The range and step setters do not re-clamp m_iValue; the new bounds apply from the next
     * press or edit.
     */
    public void SetMinimum(int Min) {
        m_iMin = Min;
    }

    public void SetMaximum(int Max) {
        m_iMax = Max;
    }

    public void SetSingleStep(int Step) {
        m_iSingleStep = Step;
    }

    @Override
    public void SetPreferableSize(int width, int height) {
        super.SetPreferableSize(width, height);
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        m_edit.setEnabled(enabled);
        m_decButton.setEnabled(enabled);
        m_incButton.setEnabled(enabled);
    }
}
