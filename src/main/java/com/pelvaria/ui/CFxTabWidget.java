/*
 * Wraps an Android TabHost as a layout item whose pages are other CFxLayoutItem views, tied to a
 * native peer by a stored address. Several public calls record state on the caller's thread, then
 * post the view work to the UI thread; AddTab inflates the TabHost on its first UI-thread run.
 * User tab switches return through the listener, which posts to the application message queue and
 * calls the native onTabChanged with the peer address. A counter suppresses that callback while
 * the code itself adds or selects tabs.
 */
package com.pelvaria.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxTabWidget extends LinearLayout implements OnTabChangeListener, CFxLayoutItem
{

    private long              m_iAddress;
    private TabHost           m_TabWidget;
    /**
     * Greater than zero while the code changes tabs itself, so onTabChanged ignores those changes;
     * a counter rather than a flag lets such sections nest.
     */
    private AtomicInteger     m_iBlockSignals = new AtomicInteger( 0 );
    /**
     * Index last selected, by SetCurrentIndex or by the user; used for sizing and to drop
     * callbacks that report the same tab again.
     */
    AtomicInteger             m_CurrentIndex  = new AtomicInteger( 0 );
    /**
     * Pages in insertion order; a page's position here is also its tab tag.
     */
    private Vector<CFxLayoutItem>       m_Tabs;
    private ArrayList<TabSpec>          m_TabSpecs;
    /**
     * TabHost calls this with the tag given to newTabSpec, which is the decimal page index, so tag
     * "2" yields m_Tabs.get(2).
     */
    private TabContentFactory m_contentFactory   = new TabContentFactory()
                                                 {

                                                     @Override
                                                     public View createTabContent( String tag )
                                                     {
                                                         int i = Integer.parseInt( tag );
                                                         if( i >= 0 && i <= m_TabSpecs.size() ) return (View) m_Tabs
                                                                 .get( i );
                                                         else return null;
                                                     }
                                                 };
    boolean                   m_bInitialized;

    public CFxTabWidget( Context ctx, AttributeSet attrs )
    {
        super( ctx, attrs );
        // In the layout editor preview nothing more is set up.
        if( isInEditMode() ) return;
        m_bInitialized = false;
    }

    public CFxTabWidget()
    {
        // Constructor for code-created widgets, bound to the application context.
        super( CFxApplication.GetApplication() );
        m_PreferableSize = new CFxPreferableSizeHandler();
        if( isInEditMode() ) return;

        m_Tabs = new Vector<CFxLayoutItem>();
        m_TabSpecs = new ArrayList<TabSpec>();
        m_bInitialized = false;
        m_iBlockSignals.set( 0 );
        // Indicator row height: 40 dip converted with the display density, e.g. 80 px at density
        // 2.0.
        m_TabsHeight = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 40,
                CFxApplication.GetApplication().getResources().getDisplayMetrics() );
    }

    /**
     * Stores the native peer address that is passed back to the native onTabChanged.
     */
    public void SetThis( long iAddress )
    {
        m_iAddress = iAddress;
    }

    public long GetThis()
    {
        return m_iAddress;
    }

    /**
     * Only sets the flag on the UI thread; the TabHost is still null afterwards, so the next
     * AddTab inflates it.
     */
    void InitTab( String name1, String name2 )
    {
        CFxApplication.GetApplication().RunOnUIThread( new Runnable()
        {

            @Override
            public void run()
            {
                if( !m_bInitialized )
                {
                    m_bInitialized = true;
                }
            }
        } );
    }

    public void AddTab( View page, final String title )
    {
        // Taken before the add and on the caller's thread, so the first page gets 0 and each tag
        // matches the page's slot in m_Tabs.
        final int index = m_Tabs.size();
        CFxLayoutItem page_1 = (CFxLayoutItem) page;
        page_1.SetParent( this );
        m_Tabs.add( page_1 );
        CFxApplication.GetApplication().GetActiveDocument();
        // The dialog's parent activity supplies both the UI thread and the inflater context.
        final Activity parent = CFxJavaDialog.GetParent();
        parent.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {

                // The first AddTab run on the UI thread inflates the TabHost and attaches it, also
                // after InitTab, which sets the flag without inflating.
                // Later runs reuse it.
                if( !m_bInitialized || m_TabWidget == null )
                {
                    LayoutInflater inflater = LayoutInflater.from( parent );
                    View dummy = inflater.inflate( R.layout.tabwidget, null );
                    m_TabWidget = (TabHost) dummy.findViewById( R.id.tabhost );
                    addView( dummy, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT ) );
                    m_TabWidget.setOnTabChangedListener( CFxTabWidget.this );
                    try
                    {
                        m_TabWidget.setup();
                    } catch (RuntimeException e)
                    {

                    }

                    m_bInitialized = true;

                }
                //iTagId_=local tag id
                String iTagId_=String.valueOf(index);

                // The tag is read back by m_contentFactory to find the page.
                TabSpec tab = m_TabWidget.newTabSpec(iTagId_);
                tab.setContent( m_contentFactory );

                tab.setIndicator( title );
                m_TabSpecs.add( tab );

                // Adding the first tab can make TabHost select it and fire the listener; the
                // counter keeps that from reaching the native side.
                m_iBlockSignals.incrementAndGet();
                m_TabWidget.addTab( tab );
                m_iBlockSignals.decrementAndGet();

            }
        } );
    }

    /**
     * Index must be within m_Tabs, or get throws before anything is posted. The page branch is
     * invalidated at once; the visible switch happens later on the UI thread with signals blocked,
     * so the native side is not told of a change it requested.
     */
    public void SetCurrentIndex( final int index )
    {

        m_CurrentIndex.set( index );
        CFxLayoutData.InvalidateBranch( m_Tabs.get( index ) );
        CFxApplication.GetApplication().RunOnUIThread( new Runnable()
        {

            @Override
            public void run()
            {
                // Block signals
                m_iBlockSignals.incrementAndGet();
                m_TabWidget.setCurrentTab( index );
                // Unblock signals
                m_iBlockSignals.decrementAndGet();
            }
        } );
    }

    // Height of the tab indicator row in pixels
    private int m_TabsHeight;

    /**
     * Out-of-range indices are ignored on the UI thread. Both the spec and the indicator view
     * already in the TabWidget are updated, then the indicator gets an equal-weight share of the
     * row width at m_TabsHeight height.
     */
    public void SetTabText( final int index, final String text )
    {
        CFxApplication.GetApplication().RunOnUIThread( new Runnable()
        {

            @Override
            public void run()
            {
                if( index < 0 || index >= m_TabSpecs.size() ) return;
                TabSpec spec = m_TabSpecs.get( index );
                spec.setIndicator( text );
                // android.R.id.title is the TextView inside the default tab indicator layout.
                TextView title = (TextView) m_TabWidget.getTabWidget().getChildTabViewAt( index ).findViewById( android.R.id.title);
                title.setText(text );
                // Shows the text with the case it was given.
                title.setAllCaps(false);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( 0, m_TabsHeight );
                param.weight = 1.0f;
                m_TabWidget.getTabWidget().getChildTabViewAt( index ).setLayoutParams(param);
            }
        } );
    }

    /**
     * A disabled indicator view cannot be selected by touch; its title color switches between two
     * color resources to show the state.
     */
    public void SetTabEnabled( final int index, final boolean enabled )
    {
        CFxApplication.GetApplication().RunOnUIThread( new Runnable()
        {

            @Override
            public void run()
            {
                if( index < 0 || index >= m_TabSpecs.size() ) return;
                TabSpec spec = m_TabSpecs.get( index );
                TextView title = (TextView) m_TabWidget.getTabWidget().getChildTabViewAt( index ).findViewById( android.R.id.title);
                m_TabWidget.getTabWidget().getChildTabViewAt( index ).setEnabled( enabled );
                title.setTextColor( CFxApplication.GetApplication().getResources()
                        .getColor( enabled ? R.color.light : R.color.jango ) );
            }
        } );
    }

    /**
     * Runs on the UI thread; the tag is ignored and the TabHost's current tab is read instead.
     */
    @Override
    public void onTabChanged( String arg0 )
    {

        // Check for signal being blocked
        if( m_iBlockSignals.get() != 0 ) return;
        final int iCurrentIndex = m_TabWidget.getCurrentTab();
        // Check if tab not really changed
        if( iCurrentIndex == m_CurrentIndex.get() ) return;
        // Recorded before posting so a repeated callback for the same tab returns early.
        m_CurrentIndex.set( iCurrentIndex );
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        // Invalidation and the native call run via the message queue, using the index captured
        // here rather than the current value.
        queue.PostMessage( queue.new CFxWorkingThreadUIAction( new Runnable()
        {
            @Override
            public void run()
            {
                CFxLayoutData.InvalidateBranch( m_Tabs.get( iCurrentIndex) );
                CFxTabWidget.this.onTabChanged( CFxTabWidget.this.m_iAddress, iCurrentIndex );
            }
        } ) );
    }

    /**
     * Created only by the no-argument constructor.
     */
    CFxPreferableSizeHandler m_PreferableSize;

    @Override
    public boolean IsHeightExpanding()
    {
        return false;
    }

    /**
     * Values are in dip; the getters return them converted to pixels.
     */
    @Override
    public void SetPreferableSize( int _Width, int _Height )
    {
        m_PreferableSize.SetDipWidth( _Width );
        m_PreferableSize.SetDipHeight( _Height );
    }

    @Override
    public int GetPreferableWidth()
    {
        return m_PreferableSize.GetPixelWidth();
    }

    @Override
    public int GetPreferableHeight()
    {
        return m_PreferableSize.GetPixelHeight();
    }

    /**
     * The preferred width if one was set, otherwise fill the parent.
     */
    @Override
    public int GetCalculatedWidth()
    {
        if( m_PreferableSize.IsWidthSet() ) return m_PreferableSize.GetPixelWidth();
        return LayoutParams.MATCH_PARENT;
    }

    /**
     * Without a preferred height: indicator row plus the current page's height, e.g. 80 + 300 =
     * 380 px; with no valid current page, wrap content.
     */
    @Override
    public int GetCalculatedHeight()
    {
        if( m_PreferableSize.IsHeightSet() ) return m_PreferableSize.GetPixelHeight();
        int i = m_CurrentIndex.get();
        if( i >= 0 && i < m_Tabs.size() )
        {
            CFxLayoutItem item = m_Tabs.get( i );
            return m_TabsHeight + item.GetCalculatedHeight();
        }
        return LayoutParams.WRAP_CONTENT;
    }

    /**
     * Does nothing until the TabHost exists. Visibility is applied on every call; resizing runs
     * only when invalid. Layout params must be LinearLayout.LayoutParams or the cast throws. Only
     * the current page is validated.
     */
    @Override
    public void Validate()
    {
        if( m_TabWidget == null ) return;
        setVisibility( m_bVisibility.get() ? VISIBLE : GONE );
        if( m_Valid.get() ) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        params.height = GetCalculatedHeight();
        setLayoutParams( params );
        int i = m_CurrentIndex.get();
        if( i >= 0 && i < m_Tabs.size() )
        {
            CFxLayoutItem item = m_Tabs.get( i );
            item.Validate();
        }
        m_Valid.set( true );
    }

    /**
     * Layout weight stored for the containing layout.
     */
    float         m_Weight  = 0.0f;
    /**
     * Native callback with the peer address and new index, distinct from the listener method by
     * its parameters.
     */
    private native void onTabChanged( long iAddress_, int index );

    @Override
    public void SetWeight( float _Weight )
    {
        m_Weight = _Weight;
    }

    @Override
    public float GetWeight()
    {
        return m_Weight;
    }

    @Override
    public boolean IsWidthExpanding()
    {
        return false;
    }

    /**
     * Applied to the view only when Validate runs.
     */
    private AtomicBoolean    m_bVisibility = new AtomicBoolean( true );

    @Override
    public void SetVisible( boolean _Visible )
    {
        m_bVisibility.set( _Visible );
    }

    @Override
    public boolean IsVisible()
    {
        return m_bVisibility.get();
    }

    /**
     * Returns the live page vector, not a copy.
     */
    @Override
    public Vector<CFxLayoutItem> GetChildren()
    {
        return m_Tabs;
    }

    CFxLayoutItem m_Parent = null;

    @Override
    public void SetParent( CFxLayoutItem _Item )
    {
        m_Parent = _Item;
    }

    @Override
    public CFxLayoutItem GetParent()
    {
        return m_Parent;
    }

    /**
     * Starts true; Invalidate clears it and Validate sets it again after resizing.
     */
    AtomicBoolean m_Valid = new AtomicBoolean( true );

    @Override
    public boolean IsValid()
    {
        return m_Valid.get();
    }

    @Override
    public void Invalidate()
    {
        m_Valid.set( false );
    }
}
