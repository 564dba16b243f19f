/*
 * Keeps an ordered list of actions and shows the visible ones, with separators, as a list in a
 * PopupWindow. Popup filters the actions into a second list. It then posts a runnable that builds
 * a ListView over that list, registers the popup with the active document, and shows it under the
 * anchor or centred on screen. Choosing a non-separator item triggers it and dismisses the popup,
 * and dismissal clears the document's active menu. Two flags, set by the popup's outside-touch
 * handler and the anchor button's touch listener, let a tap on the anchor while the menu is open
 * close it without the next Popup call reopening it.
 */
package com.pelvaria.ui;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.R;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CFxMenu
{
    /**
     * Every added action and separator in insertion order; GetItem, CalculateWidth and
     * OnActivityTriggered index this list, not the visible one.
     */
    private List<CFxAction> m_Items = new LinkedList<CFxAction>();
    /**
     * The subset shown in the popup; its positions are the ListView positions used by the adapter
     * and the click listener.
     */
    private List<CFxAction> m_VisibleItems = new LinkedList<CFxAction>();
    /**
     * Written by SetThis and read by GetThis; an AtomicLong makes a set on one thread visible to a
     * get on another.
     */
    private AtomicLong m_iAddress = new AtomicLong();
    CFxPushButton m_anchorButton;
    /**
     * Set when a release lands on the anchor after an outside touch on it closed the menu; the
     * next Popup call consumes it and returns without showing.
     */
    boolean m_anchorClickedWhileMenuOpen = false;
    /**
     * True when the touch that dismissed the popup was on the anchor; the anchor listener only
     * acts on a release while this is set.
     */
    boolean m_anchorTouched = false;
    
    public void SetThis(long iAddress)
    {
        m_iAddress.set(iAddress);
    };
    
    public long GetThis()
    {
        return m_iAddress.get();
    };
    
    public void Clear()
    {
        m_Items.clear();
        m_VisibleItems.clear();
    };
    
    public void AddAction(CFxAction pItem)
    {
        // An action belongs to at most one menu: if SetContainingMenu returns false the add fails
        // and neither list changes.
        if(!pItem.SetContainingMenu(this))
        {
            throw new IllegalStateException("CFxAction already in use by another CFxMenu");
        }
        else
        {
            m_Items.add(pItem);
            // Visibility is read now. Popup re-reads it before each showing, so actions that
            // became hidden are dropped and ones that became visible are listed again.
            if(pItem.isVisable())
            {
                m_VisibleItems.add(pItem);
            }
        }
    };
    
    public void AddSeparator()
    {
        // Separators are new actions always put in the visible list; Popup also keeps them
        // whatever their visibility.
        CFxAction pNewItem = new CFxAction();
        pNewItem.SetSeparator(true);
        m_Items.add(pNewItem);
        m_VisibleItems.add(pNewItem);
    };
    
    public void Popup(final View anchorView)
    {
        {
            // anchorView must be null or a CFxPushButton, or this cast throws ClassCastException.
            // Resetting m_anchorTouched means only an outside touch during this showing can arm
            // the toggle.
            m_anchorButton = (CFxPushButton) anchorView;
            m_anchorTouched = false;
            if(m_anchorButton != null)
            {
                m_anchorButton.setOnCFxTouchListener(new CFxPushButton.OnCFxTouchListener()
                {
                    
                    @Override
                    public void onTouch(MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_UP && m_anchorTouched)
                        {
                            // The event's coordinates are relative to the button, so its bounds
                            // start at 0,0; a release outside them disarms the toggle instead.
                            Rect anchorRect = new Rect(0, 0, m_anchorButton.getWidth(), m_anchorButton.getHeight());
                            
                            if(anchorRect.contains((int)event.getX(), (int)event.getY()))
                            {
                                m_anchorClickedWhileMenuOpen = true;
                            }
                            else
                            {
                                m_anchorTouched = false;
                            }
                        }
                    }
                });
            }
            // Sequence: an outside touch on the anchor dismisses and sets m_anchorTouched, the
            // release on the button sets this flag, and the Popup call that follows returns here,
            // so the menu stays closed. Clearing the flag lets the next tap open it again.
            if(m_anchorClickedWhileMenuOpen)
            {
                m_anchorClickedWhileMenuOpen = false;
                return;
            }
        }
        
        // Rebuilt from m_Items on each showing so it reflects visibility now; separators are kept
        // regardless.
        m_VisibleItems.clear();
        for(CFxAction action : m_Items)
        {
            if(action.IsSeparator() || action.isVisable())
            {
                m_VisibleItems.add(action);
            }
        }
        
        CFxApplication.GetApplication().RunOnUIThread(new Runnable()
        {
            
            @Override
            public void run()
            {
                final ListView lv = new ListView(CFxApplication.GetApplication());
                lv.setDividerHeight(0);
                
                
                // The ArrayAdapter's own storage stays empty: the overrides read m_VisibleItems
                // live, and getView returns each action's own view, ignoring convertView.
                ArrayAdapter<CFxAction> adapter = new ArrayAdapter<CFxAction>(CFxApplication.GetApplication(), 0)
                {
                    
                    @Override
                    public int getCount()
                    {
                        return m_VisibleItems.size();
                    }
                    
                    @Override
                    public com.pelvaria.ui.CFxAction getItem(int position)
                    {
                        return m_VisibleItems.get(position);
                    }
                    
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        return m_VisibleItems.get(position).getView();
                    }
                };
                lv.setAdapter(adapter);
                final PopupWindow popup = new PopupWindow(lv);
                if(CFxApplication.GetApplication().GetActiveDocument() != null)
                {
                    // The document holds this menu, popup and anchor only while the popup is open;
                    // the dismiss listener hands it nulls.
                    CFxApplication.GetApplication().GetActiveDocument().SetActiveMenu(CFxMenu.this, popup, anchorView);
                }
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3)
                    {
                        // position is a visible-list index. Clicking a separator does nothing and
                        // the popup stays open.
                        CFxAction action = m_VisibleItems.get(position);
                        if(!action.IsSeparator())
                        {
                            action.Trigger();
                            popup.dismiss();
                        }
                    }
                });
                
                popup.setTouchInterceptor(new View.OnTouchListener()
                {
                    
                    @Override
                    public boolean onTouch(View anchor, MotionEvent event)
                    {
                        // Without an anchor an outside touch only closes the popup.
                        if(event.getAction() == MotionEvent.ACTION_OUTSIDE && anchorView == null)
                        {
                            popup.dismiss();
                            return true;
                        }
                        // The touch point is offset by the popup content's screen position to
                        // compare it with the anchor's screen bounds. Example: content at
                        // (100,400) and a touch at (-20,-50) give (80,350). An anchor at (60,330)
                        // sized 100x60 spans (60,330)-(160,390) and contains that point, so
                        // m_anchorTouched becomes true.
                        if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
                        {
                            
                            int[] popupLocation = new int[2];
                            int[] anchorLocation = new int[2];
                            anchorView.getLocationOnScreen(anchorLocation);
                            popup.getContentView().getLocationOnScreen(popupLocation);
                            
                            final int x = (int)event.getX() + popupLocation[0];
                            final int y = (int)event.getY() + popupLocation[1];
                            final int anchorX = anchorLocation[0];
                            final int anchorY = anchorLocation[1];
                            
                            Rect anchorRect = new Rect(anchorX, anchorY, anchorX + anchorView.getWidth(), anchorY + anchorView.getHeight());
                            
                            m_anchorTouched = anchorRect.contains(x, y);
                            popup.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                
                popup.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        if(CFxApplication.GetApplication().GetActiveDocument() != null)
                        {
                            CFxApplication.GetApplication().GetActiveDocument().SetActiveMenu(null, null, null);
                        }
                    }
                });

                popup.setBackgroundDrawable(new ColorDrawable(CFxApplication.GetApplication().getResources().getColor(R.color.vader)));
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                // Sized to the widest of all actions, hidden ones included, because CalculateWidth
                // walks m_Items.
                popup.setWidth(CalculateWidth());
                
                // Needed so touches outside the popup reach the interceptor as ACTION_OUTSIDE.
                popup.setOutsideTouchable(true);
                CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
                // With neither an anchor nor an active document, the popup is built but not shown.
                if(anchorView != null)
                    popup.showAsDropDown(anchorView);
                // Without an anchor the popup shows in the middle of the drawing screen.
                else if(document != null)
                    popup.showAtLocation(document.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            }
            
        });
    
    }
    
    /**
     * Indexes all actions and separators, hidden ones included; an out-of-range index gives null
     * instead of throwing.
     */
    public CFxAction GetItem(int iIndex)
    {
        if(iIndex < 0 || iIndex >= m_Items.size())
        {
            return null;
        }
        return m_Items.get(iIndex);
    }
    
    public int CalculateWidth()
    {
        // Largest GetWidth over all items, 0 for an empty menu; widths 120, 200 and 80 give 200.
        int iRetValue = 0;
        for(int i = 0; i < m_Items.size(); ++i)
        {
            int iItemWidth = m_Items.get(i).GetWidth();
            if(iItemWidth > iRetValue)
            {
                iRetValue = iItemWidth;
            }
        }
        return iRetValue;
    }
    
    public void OnActivityTriggered(int iIndex)
    {
        // Indexes m_Items with no range check, so an out-of-range index throws
        // IndexOutOfBoundsException; hidden actions can still be triggered this way.
        m_Items.get(iIndex).Trigger();
    }
}
