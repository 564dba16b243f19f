/*
 * Runs the command bar along the top of the document screen and the floating button near the
 * pointer that opens keyboard entry. The bar holds a prompt, a command name, a raw text line and
 * X/Y/Z (or length/angle) fields. SetInputMode turns an input mode and polar flag into a display
 * state, and SwitchControl shows the matching controls on the UI thread. Input filters chain the
 * text line to X to Y to Z, so typing ',' or '<' moves to the next field and picks Cartesian or
 * polar entry. OK builds a string from the fields, hands it to user IO with result 5005 and exits
 * the message loop, while Cancel sets -5002 and exits. Init finds every view and must run before
 * any other method; SaveState and RestoreState carry the settings through a Bundle.
 */
package com.pelvaria.ares;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CFxCommandBar
{
    /**
     * Marks a touch on any of the four input fields as keyboard input and tells the gesture
     * detector to skip events, so tapping a field is not also taken as a drawing gesture.
     * Returning false lets the EditText still take focus and place its cursor.
     */
    public class CFxFocusListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch( View v, MotionEvent event )
        {
            if ( v == m_TextInput || v == m_EditX || v == m_EditY || v == m_EditZ ) {
                m_bAccurateInput = true;
                CFxApplication.GetApplication().GetUserIO().GetGetsureDetector().SkipEvents();
            }
            return false;
        }
    }

    /**
     * Input filter installed on the text line, X and Y, where m_NextFocus is the field that
     * follows. It catches a typed ',' or '<' and moves focus and state instead of inserting the
     * character.
     */
    private class CFxTextListener implements InputFilter
    {
        EditText m_NextFocus;

        private static final String s_Comma = ",";
        private static final String s_Angle = "<";
        public CFxTextListener( EditText edit )
        {
            m_NextFocus = edit;
        }

        @Override
        public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
        {
            // Color and string input take text as typed, so comma and angle handling is off for
            // them.
            if (m_InputMode == eColor || m_InputMode == eString) {
                return null;
            }
            // A null return keeps the source unchanged, and an empty source comes from deletions.
            if( source == null ||  source.length() == 0) { // proceed with default processing
                return null;
            }
            // The check matches only when source is exactly ",". Example: in raw state with "12"
            // typed, a comma sets the state to eDescartes, copies "12" into X, focuses X with the
            // cursor at the end and swaps the controls. In Cartesian state a comma only moves
            // focus on, and in polar state it is just dropped. The comma itself is never inserted
            // because "" is returned.
            if ( s_Comma.contains( source +"")) { // is comma? Then send focus to the next field
                if (m_iState == eRawInput && m_InputMode != eString) {
                    m_iState = eDescartes;
                    m_NextFocus.setText(m_TextInput.getText());
                    m_NextFocus.requestFocus();
                    // Posted so the cursor is placed after this filter call returns and the new
                    // text has been applied.
                    m_NextFocus.post( new Runnable() {
                        @Override
                        public void run() {
                            m_NextFocus.setSelection( m_NextFocus.getText().length());
                        }
                    });
                    SwitchControl();
                } else if (m_iState == eDescartes){
                    m_NextFocus.requestFocus();
                }
                return "";
            }
            else if( s_Angle.contains( source +"")) { // is angle sign? Then switch to polar input
                if (m_iState == eRawInput) {
                    if (m_InputMode != eString) {
                        m_iState = ePolar;
                        SwitchControl();
                        m_NextFocus.post( new Runnable() {
                            @Override
                            public void run() {
                                m_NextFocus.setSelection(m_NextFocus.getText().length());
                            }
                        });
                        m_NextFocus.requestFocus();
                    }
                } else {
                    m_iState = ePolar;
                    SwitchControl();
                    m_NextFocus.setText(m_TextInput.getText());
                    m_NextFocus.post( new Runnable() {
                        @Override
                        public void run() {
                            m_NextFocus.setSelection( m_NextFocus.getText().length());
                        }
                    });
                    m_NextFocus.requestFocus();
                }
                return "";
            }
            return null;
        }
    }

    private EditText m_TextInput; // the direct input/output command line
    private LinearLayout m_SwitchCoordsHolder;
    private ToggleButton m_SwitchCoordsType;
    private TextView m_Prompt;
    private TextView m_CommandName;
    private TextView m_LabelX;
    private EditText m_EditX;
    private TextView m_LabelY;
    private EditText m_EditY;
    private TextView m_LabelZ;
    private EditText m_EditZ;
    private ToggleButton m_Relative;
    private ImageButton m_Ok;
    private ImageButton m_Cancel;
    private LinearLayout m_Layout;
    private ImageButton m_Help;
    private LinearLayout m_EnterCoordButtonHolder;
    private LinearLayout m_InputControlsHolder;
    private ImageButton m_EnterCoordButton;
    /**
     * Pixel offsets of the floating button from the pointer, read from dimension resources; X is
     * stored negated.
     */
    private int m_iOffsetX, m_iOffsetY;

    /**
     * Display state: eDescartes, ePolar or eRawInput (0, 1, 2). It picks which controls
     * SwitchControl shows and how OK builds its string.
     */
    private int m_iState;
    /**
     * The mode last passed to SetInputMode, such as ePoint or a modifier like eDouble. eColor and
     * eString turn off the filters' field switching.
     */
    private int m_InputMode;
    /**
     * Polar flag, ePolar (1) or 0, flipped by the coordinate toggle as 1 - m_iPolar.
     */
    private int m_iPolar;
    /**
     * 1 means relative entry, which makes OK prefix the coordinates with "@".
     */
    private int m_iRelative;

    /**
     * True while the user types coordinates by keyboard. Field touches and the floating button set
     * it; SetInputMode, HideKeyboard and LeaveAccurateInput clear it. OK sends field text only
     * when it is set or in raw state.
     */
    private boolean m_bAccurateInput;
    private CFxDocumentActivity m_Context;
    /**
     * Kept only to pass back into SetInputMode and to save and restore.
     */
    private boolean m_bBasePoint;

    /**
     * eNone and ePoint share the values 0 and 1 with eDescartes and ePolar. m_iState is compared
     * against eDescartes, ePolar and eRawInput, so those three must keep distinct values.
     */
    public final static int eNone = 0;
    public final static int ePoint = 1;
    public final static int eRawInput = 2;
    /**
     * Input mode values stored in m_InputMode; ePoint selects coordinate fields and every other
     * mode selects the raw text line.
     */
    public final static int eDescartes = 0; // input mode modifiers
    public final static int ePolar = 1;
    public final static int eAngle = 2;
    public final static int eDistance = 3;
    public final static int eOrient = 4;
    public final static int eCorner = 5;
    public final static int eScale = 6;
    public final static int eKeyword = 7;
    public final static int eColor = 8;
    public final static int eInt = 9;
    public final static int eDouble = 10;
    public final static int eString = 11;
    public final static int eSelection = 12;

    public CFxCommandBar()
    {
    }

    /**
     * Native updates of the polar and relative settings, called from message-queue runnables with
     * the new values.
     */
    private native void SetCoords( int iPolar );
    private native void SetRelative( int iRelative );
    public void RefreshCoords( String type, int x, double xy[], double vec[] )
    {
    }

    /**
     * Binds every view from the activity layout and wires all listeners, so it must run first and,
     * since it adds views, on the UI thread.
     */
    public void Init( CFxDocumentActivity context )
    {
        m_Context = context;
        final CFxApplication app = CFxApplication.GetApplication();
        // Negated so that UpdatePosition's default pointerX + m_iOffsetX puts the button left of
        // the pointer.
        m_iOffsetX = - (int)CFxApplication.GetApplication().getResources().getDimension( R.dimen.plus_offset_x );
        m_iOffsetY = (int)CFxApplication.GetApplication().getResources().getDimension( R.dimen.plus_offset_y );
        m_bAccurateInput = false;
        // Inflated with no parent and added to the main layout below at margins 0; UpdatePosition
        // later moves it, and it stays hidden until Start.
        m_EnterCoordButtonHolder = (LinearLayout) LayoutInflater.from( m_Context ).inflate( R.layout.dynamicinput, null);
        m_EnterCoordButton = (ImageButton) m_EnterCoordButtonHolder.findViewById( R.id.dynamic_enter_coords );
        m_EnterCoordButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Tapping the floating button switches to keyboard entry. It focuses the text line
                // in raw state and X otherwise, shows the keyboard and hides the button. It then
                // queues the loupe switch and a regen event on the app message queue.
                m_bAccurateInput = true;
                app.GetUserIO().GetGetsureDetector().SkipEvents();
                EditText edit;
                if( m_iState == eRawInput ) {
                    edit = m_TextInput;
                } else {
                    edit = m_EditX;
                }
                edit.requestFocus();
                InputMethodManager imm = (InputMethodManager) app.getSystemService( app.INPUT_METHOD_SERVICE );
                imm.showSoftInput( edit, 0 );
                m_EnterCoordButtonHolder.setVisibility( View.GONE );
                CFxMessageQueue msgQueue = app.GetMessageQueue();
                msgQueue.PostMessage( msgQueue.new CFxRunnableEvent( new Runnable() {
                    @Override
                    public void run() {
                        CFxJNIEntryPoint.SwitchScreenLoupe( false );
                    }
                } ) );
                msgQueue.AddMessage( msgQueue.new CFxRegenEvent( ));
            }
        });

        RelativeLayout rel_layout = (RelativeLayout) m_Context.findViewById( R.id.main_layout );
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
        params.leftMargin = 0;
        params.topMargin = 0;
        rel_layout.addView( m_EnterCoordButtonHolder, params );
        m_EnterCoordButtonHolder.setVisibility( View.GONE );

        m_Layout = (LinearLayout) m_Context.findViewById( R.id.top_bar );

        // Consumes every touch that reaches the bar so the drawing view behind it does not react.
        m_Layout.setOnTouchListener( new View.OnTouchListener() {  // consume the event for the app to not react for graphics
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                return true;
            }
        });

        m_InputControlsHolder = (LinearLayout) m_Layout.findViewById( R.id.command_bar_input );
        m_Prompt = (TextView) m_Layout.findViewById( R.id.command_bar_prompt );
        m_CommandName = (TextView) m_Layout.findViewById( R.id.command_bar_cmdname );
        m_TextInput = (EditText) m_Layout.findViewById( R.id.command_bar_text );
        m_TextInput.setOnTouchListener( new CFxFocusListener() );
        m_Ok = (ImageButton) m_Layout.findViewById( R.id.command_bar_ok );
        m_Cancel = (ImageButton) m_Layout.findViewById( R.id.command_bar_cancel );
        m_Help = (ImageButton) m_Layout.findViewById( R.id.command_bar_help );

        CFxFocusListener l = new CFxFocusListener();

        m_LabelX = (TextView) m_Layout.findViewById( R.id.command_bar_X );
        m_EditX = (EditText) m_Layout.findViewById( R.id.command_bar_edit_X );
        m_EditX.setOnTouchListener( l );
        m_LabelY = (TextView) m_Layout.findViewById( R.id.command_bar_Y );
        m_EditY = (EditText) m_Layout.findViewById( R.id.command_bar_edit_Y );
        m_EditY.setOnTouchListener( l );
        m_LabelZ = (TextView) m_Layout.findViewById( R.id.command_bar_Z );
        m_EditZ = (EditText) m_Layout.findViewById( R.id.command_bar_edit_Z );
        m_EditZ.setOnTouchListener( l );
        m_Relative = (ToggleButton) m_Layout.findViewById( R.id.command_bar_relative );
        // The native update and mode refresh run on the app message queue, not the UI thread.
        m_Relative.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, final boolean isChecked ) {
                CFxMessageQueue msgQueue = app.GetMessageQueue();
                msgQueue.PostMessage( msgQueue.new CFxRunnableEvent( new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the message queue. m_iRelative takes the toggle's state, so the
                        // setChecked in SetInputMode changes nothing and does not fire this
                        // listener again.
                        m_iRelative = isChecked ? 1 : 0;
                        SetRelative( m_iRelative );
                        SetInputMode( m_InputMode, m_bBasePoint, m_iPolar, m_iRelative );
                    }
                } ) );
            }
        } );
        m_SwitchCoordsType = (ToggleButton) m_Layout.findViewById( R.id.command_bar_switch_coords );
        // Example: with m_iPolar 1 a click makes it 0, the native side gets 0, and SetInputMode
        // then gives eDescartes for ePoint mode.
        m_SwitchCoordsType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                CFxMessageQueue msgQueue = app.GetMessageQueue();
                msgQueue.PostMessage( msgQueue.new CFxRunnableEvent( new Runnable() {
                    @Override
                    public void run() {
                        m_iPolar = 1 - m_iPolar;
                        SetCoords( m_iPolar );
                        SetInputMode( m_InputMode, m_bBasePoint, m_iPolar, m_iRelative );
                    }
                } ) );
            }
        } );
        m_SwitchCoordsHolder = (LinearLayout) m_Context.findViewById( R.id.command_bar_switch_coords_holder );
        m_TextInput.setVisibility( View.GONE );

        // Chain of next fields: text line to X, X to Y, Y to Z. Z has no filter, so a comma typed
        // there is inserted as text.
        m_TextInput.setFilters( new InputFilter[]{new CFxTextListener( m_EditX )} );
        m_EditX.setFilters( new InputFilter[]{new CFxTextListener( m_EditY )} );
        m_EditY.setFilters( new InputFilter[]{new CFxTextListener( m_EditZ )} );

        m_Ok.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The result code is set before the raw input string and the loop exit, which
                // hands control back to the waiting code.
                CFxApplication.GetApplication().GetUserIO().SetResult( 5005 );
                String str = "";
                // Example: relative Cartesian with X "3" and Y "4" gives "@3,4", and polar gives
                // "@3<4". Z is never included. Without accurate input, outside raw state, an empty
                // string is sent.
                if( m_bAccurateInput || m_iState == eRawInput ) {
                    if( m_iState == eDescartes ) {
                        str = (m_iRelative == 1? "@" : "")
                                + m_EditX.getText().toString() + "," + m_EditY.getText().toString();
                    } else if( m_iState == ePolar ) {
                        str = (m_iRelative == 1? "@" : "")
                                + m_EditX.getText().toString() + "<" + m_EditY.getText().toString();
                    } else if( m_iState == eRawInput ) {
                        str = m_TextInput.getText().toString();
                    }
                }
                // Fields are cleared before handing off, so the next prompt starts empty.
                m_TextInput.setText( "" );
                m_EditX.setText( "" );
                m_EditY.setText( "" );
                m_EditZ.setText( "" );
                CFxApplication.GetApplication().GetUserIO().SetRawUserInput( str );
                CFxApplication.GetApplication().GetMessageLoop().Exit();
            }
        } );

        m_Cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                m_TextInput.setText( "" );
                m_EditX.setText( "" );
                m_EditY.setText( "" );
                m_EditZ.setText( "" );
                // Cancel sends result -5002 without setting any raw input string.
                CFxApplication.GetApplication().GetUserIO().SetResult(-5002);
                CFxApplication.GetApplication().GetMessageLoop().Exit();
            }
        });

        m_Help.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // Runs help through the command tool as a newline-terminated command string.
                CFxRunCommandTool.ExecuteCommand( "'_HELP\n" );
            }
        });
    }

    /**
     * The keys here must match the ones read in RestoreState.
     */
    public void SaveState( Bundle outState )
    {
        outState.putInt( "state", m_iState );
        outState.putInt( "inputMode", m_InputMode );
        outState.putBoolean( "bAccurateInput", m_bAccurateInput );
        outState.putInt( "polar", m_iPolar );
        outState.putInt( "relative", m_iRelative );
        outState.putBoolean( "basepoint", m_bBasePoint );
        outState.putString( "command_name", (String)m_CommandName.getText() );
        outState.putBoolean( "command_name_shown", m_CommandName.getVisibility() == View.VISIBLE );
    }
    
    public void RestoreState( Bundle inState )
    {
        // Must follow Init, since it writes to views. The command name is restored only if it was
        // shown. The mode is then reapplied, or string mode is entered with the keyboard if
        // keyboard entry was active.
        m_iState = inState.getInt( "state" );
        m_InputMode = inState.getInt( "inputMode" );
        m_bAccurateInput = inState.getBoolean( "bAccurateInput" );
        m_iPolar = inState.getInt( "polar" );
        m_iRelative = inState.getInt( "relative" );
        m_bBasePoint = inState.getBoolean( "basepoint" );
        boolean bCommandNameShown = inState.getBoolean( "command_name_shown" );
        String strCommandName = inState.getString( "command_name" );
        if ( bCommandNameShown ) {
            m_CommandName.setVisibility( View.VISIBLE );
            m_CommandName.setText( strCommandName );
        }
        if( !m_bAccurateInput ) {
            SetInputMode( m_InputMode, m_bBasePoint, m_iPolar, m_iRelative );
        } else {
            EnterStringMode( true );
        }
    }

    public void SetPrompt( String prompt ) { m_Prompt.setText( prompt ); }
    /**
     * Runs the Cancel click handler, so it clears the fields and exits the loop the same way.
     */
    public void EmitCancel() { m_Cancel.performClick(); }

    /**
     * Forces raw state whatever m_InputMode is. Focus and keyboard calls run on the caller's
     * thread, while SwitchControl posts its view changes to the UI thread.
     */
    public void EnterStringMode( boolean bShowKeyboard ) {
        m_iState = eRawInput;
        SwitchControl();
        if( bShowKeyboard ) {
            m_TextInput.requestFocus();
            m_TextInput.setSelection( m_TextInput.getText().length() );
            InputMethodManager imm = (InputMethodManager) CFxApplication.GetApplication().getSystemService( CFxApplication.GetApplication().INPUT_METHOD_SERVICE );
            imm.showSoftInput( m_TextInput, 0 );
        }
    }

    /**
     * The runnable reads m_iState when it runs, not when it is posted, so a state change made
     * before it runs is the one shown.
     */
    private void SwitchControl() {
        m_Context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (m_iState) {
                // Cartesian state shows the three labelled X, Y and Z fields and hides the text
                // line.
                case eDescartes:
                    m_TextInput.setVisibility(View.GONE);
                    m_SwitchCoordsHolder.setVisibility(View.VISIBLE);
                    m_LabelX.setVisibility(View.VISIBLE);
                    m_LabelX.setText("X:");
                    m_EditX.setVisibility(View.VISIBLE);
                    m_LabelY.setText("Y:");
                    m_LabelY.setVisibility(View.VISIBLE);
                    m_EditY.setVisibility(View.VISIBLE);
                    m_LabelZ.setText("Z:");
                    m_LabelZ.setVisibility(View.VISIBLE);

                    m_EditZ.setVisibility(View.VISIBLE);
                    break;
                // Polar state relabels X as length and Y as angle and hides Z.
                case ePolar:
                    m_TextInput.setVisibility(View.GONE);
                    m_SwitchCoordsHolder.setVisibility(View.VISIBLE);
                    m_LabelX.setVisibility(View.VISIBLE);
                    m_LabelX.setText(CFxApplication.GetApplication().getResources().getString(R.string.length) + ":");
                    m_EditX.setVisibility(View.VISIBLE);
                    m_LabelY.setText(CFxApplication.GetApplication().getResources().getString(R.string.angle) + ":");
                    m_LabelY.setVisibility(View.VISIBLE);
                    m_EditY.setVisibility(View.VISIBLE);
                    m_LabelZ.setVisibility(View.GONE);
                    m_EditZ.setVisibility( View.GONE );
                    break;
                // Raw state shows only the text line at full width. String mode clears its left
                // margin, while other modes center it.
                case eRawInput:
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) m_TextInput.getLayoutParams();
                    if ( m_InputMode == eString ) {
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        params.leftMargin = 0;
                    } else {
                        TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 90, CFxApplication.GetApplication().getResources().getDisplayMetrics() );
                        params.gravity = Gravity.CENTER;
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    }
                    m_TextInput.setLayoutParams( params );
                    m_TextInput.setVisibility( View.VISIBLE );
                    m_SwitchCoordsHolder.setVisibility( View.GONE );
                    m_LabelX.setVisibility( View.GONE );
                    m_EditX.setVisibility( View.GONE );
                    m_LabelY.setVisibility( View.GONE );
                    m_EditY.setVisibility( View.GONE );
                    m_LabelZ.setVisibility( View.GONE );
                    m_EditZ.setVisibility( View.GONE );
                    break;
                } // switch
            }
        });
    }

    /**
     * Clears the accurate flag and hides the keyboard only when a view inside the bar has focus.
     */
    public void HideKeyboard()
    {
        m_bAccurateInput = false;
        View inputLayout = m_Layout.findFocus();
        if( inputLayout != null ) {
            InputMethodManager imm = (InputMethodManager) CFxApplication.GetApplication().getSystemService( CFxApplication.GetApplication().INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow( inputLayout.getWindowToken(), 0 );
        }
    }

    public void SetGetPointMode()
    {

    }

    /**
     * Example: ePoint with iPolar ePolar gives ePolar, ePoint with 0 gives eDescartes, and any
     * other mode such as eDouble gives eRawInput. All four settings are stored first, and the
     * accurate flag is cleared.
     */
    void SetInputMode( int iInputMode, boolean bBasePoint, int iPolar, int iRelative )
    {
        m_bAccurateInput = false;
        m_InputMode = iInputMode;
        m_iPolar = iPolar;
        m_iRelative = iRelative;
        m_bBasePoint = bBasePoint;
        m_Context.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // setChecked does not fire the coordinate toggle's listener, which reacts only to
                // clicks.
                m_SwitchCoordsType.setChecked( m_iPolar == ePolar );
                m_Relative.setChecked( m_iRelative == 1 );
            }
        } );

        if( iInputMode == ePoint ) {
            if ( iPolar == ePolar ) {
                m_iState = ePolar;
            } else {
                m_iState = eDescartes;
            }
        } else {
            m_iState = eRawInput;
        }
        SwitchControl();
    }

    /**
     * Static access to the active document's command bar.
     */
    public static Object GetCommandBar()
    {
        return CFxApplication.GetApplication().GetActiveDocument().GetCommandBar();
    }

    /**
     * Moves the floating button, then sets X and Y; Z is left as it was.
     */
    public void UpdateRelative( final String xStr, final String yStr )
    {
        m_Context.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                UpdatePosition();
                m_EditX.setText( xStr );
                m_EditY.setText( yStr );
            }
        });
    }

    /**
     * Moves the floating button, then fills all three fields on the UI thread.
     */
    public void UpdateAbsolute( final String xStr, final String yStr, final String zStr )
    {
        m_Context.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                UpdatePosition();
                m_EditX.setText( xStr );
                m_EditY.setText( yStr );
                m_EditZ.setText( zStr );
            }
        });
    }

    /**
     * Does nothing while the floating button is hidden. Example, right-handed, with the pointer at
     * (500, 300), loupe 100, offsets -40 and 20, width 1080 and bar height 80: the distance is
     * max(100, 40) = 100, and no edge test is true. That gives left 460 and top 320. With the
     * pointer at y 150, 150 - 100 < 80 marks it at the top, so offsetY becomes 20 + 200 and top
     * becomes 370.
     */
    public void UpdatePosition()
    {
        if( m_EnterCoordButtonHolder.getVisibility() == View.GONE ) {
            return;
        }
        boolean bLeftHanded = CFxApplication.GetApplication().GetPreferences().User().GetLeftHandedMode();
        int loupeSize = CFxApplication.GetApplication().GetPreferences().Display().GetLoupeSize();
        int pointerX = (int)CFxApplication.GetApplication().GetUserIO().GetGetsureDetector().m_iPointerX;
        int pointerY = (int)CFxApplication.GetApplication().GetUserIO().GetGetsureDetector().m_iPointerY;

        int control_height = 0;
        // A hidden bar takes no space at the top.
        if ( m_Layout.getVisibility() == View.VISIBLE ) {
            control_height = m_Layout.getHeight();
        }

        int distFromCursor = Math.max( loupeSize, Math.abs( m_iOffsetX ) );
        int width = CFxApplication.GetApplication().GetActiveDocument().GetOverallWindowGL().getWidth();

        boolean bAtTop =   (pointerY - loupeSize < control_height );
        boolean bAtRight = (pointerX + distFromCursor > width );
        boolean bAtLeft =  (pointerX - distFromCursor < 0 );

        int left, top;
        // Left-handed users get the button on the other side of the pointer unless that is past
        // the right edge. Near the left edge it always flips right.
        if( (bLeftHanded && !bAtRight) || bAtLeft ) {
            left = pointerX - m_iOffsetX;
        } else {
            left = pointerX + m_iOffsetX;
        }
        int offsetY = m_iOffsetY;
        // Near the top the button is pushed down by two loupe sizes, clear of the loupe.
        if ( bAtTop ) {
            offsetY += loupeSize*2;
        }
        top = pointerY + offsetY;

        // These are the RelativeLayout params given when the holder was added in Init.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_EnterCoordButtonHolder.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        m_EnterCoordButtonHolder.setLayoutParams( params );
    }

    /**
     * Shows and positions the floating button on the UI thread. The null check covers a call
     * before Init.
     */
    public void Start()
    {
        m_Context.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if ( m_EnterCoordButtonHolder != null ) {
                    m_EnterCoordButtonHolder.setVisibility( View.VISIBLE );
                    UpdatePosition();
                }
            }
        } );

    }
    public void Stop()
    {
        m_Context.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if ( m_EnterCoordButtonHolder != null ) {
                    m_EnterCoordButtonHolder.setVisibility( View.GONE );
                }
            }
        } );
    }

    public boolean IsAccurateInput() { return m_bAccurateInput; }

    public static native boolean IsNewUserInputEnabled();

    /**
     * Clears focus from the bar and each field as it is shown or hidden.
     */
    void SetVisible( final boolean bVisible )
    {
        m_Context.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                m_Layout.clearFocus();
                m_Layout.setVisibility( (bVisible) ? View.VISIBLE : View.GONE );
                m_TextInput.clearFocus();
                m_EditX.clearFocus();
                m_EditY.clearFocus();
                m_EditZ.clearFocus();
            }
        } );
    }

    boolean IsVisible()
    {
        return m_Layout.getVisibility() == View.VISIBLE;
    }

    int GetHeight()
    {
        return m_Layout.getHeight();
    }

    /**
     * For "HELP" the text is kept and only the visibility changes. When hidden, the text is
     * cleared.
     */
    public void SetCommandName( final String strCommandName, final boolean bHidden )
    {
        m_Context.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if ( !strCommandName.equals( "HELP" )) {
                    m_CommandName.setText( (bHidden) ? "" : strCommandName );
                }
                m_CommandName.setVisibility( (bHidden) ? View.GONE : View.VISIBLE );
            }
        } );
    }

    /**
     * Hides the keyboard and reports whether it was already hidden. The receiver has no handler,
     * so the input method's reply arrives on a binder thread; it is awaited for up to half a
     * second. With nothing focused it is always false.
     */
    public boolean LeaveAccurateInput() {
        m_bAccurateInput = false;
        View inputLayout = m_Layout.findFocus();

        // Receiver for the hide reply, whose latch is released once when the reply arrives.
        class CFxResultReceiver extends ResultReceiver {
            public boolean m_bKeyboardAlreadyHidden = false;
            public final CountDownLatch m_Reply = new CountDownLatch( 1 );
            public CFxResultReceiver( Handler h ) {
                super( h );
            }
            @Override
            protected void onReceiveResult( int resultCode, Bundle data ) {
                // A hide request answers RESULT_HIDDEN when it hid a shown keyboard.
                m_bKeyboardAlreadyHidden = resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN;
                m_Reply.countDown();
            }
        };
        CFxResultReceiver receiver = new CFxResultReceiver( null );

        if( inputLayout != null ) {
            InputMethodManager imm = (InputMethodManager) CFxApplication.GetApplication().getSystemService( CFxApplication.GetApplication().INPUT_METHOD_SERVICE );
            // The wait happens only when the hide call returns true; otherwise the result stays
            // false.
            if ( imm.hideSoftInputFromWindow( inputLayout.getWindowToken(), 0, receiver ) ) {
                try {
                    // If no reply comes within the timeout, the flag keeps its default false.
                    receiver.m_Reply.await( 500, TimeUnit.MILLISECONDS );
                } catch ( InterruptedException e ) {
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }
        return receiver.m_bKeyboardAlreadyHidden;
    }
}
