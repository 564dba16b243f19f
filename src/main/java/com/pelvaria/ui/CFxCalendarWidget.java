/*
 * Shows a CalendarView in a PopupWindow below an anchor push button and reports the chosen day to
 * native onDateSelected, using the address stored by SetThis. The minimum, maximum and current
 * dates live in fields, so they can be set before a popup exists; they are applied once the new
 * view's posted runnable runs, and the setters also push them into an open view. The
 * m_filterCallback counter makes the date-change listener ignore dates that the code itself sets.
 * The anchor's touch listener and the popup's outside-touch interceptor work together so that
 * tapping the anchor while the popup is open closes it instead of reopening it.
 */
package com.pelvaria.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.PopupWindow;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CFxCalendarWidget
{
    private AtomicLong m_iAddress = new AtomicLong();
    private CFxPushButton m_anchorButton;
    private boolean m_anchorClickedWhilePopupIsOpen = false;
    private boolean m_anchorTouched = false;
    /**
     * While this is -1, no minimum is applied to the view.
     */
    private long m_minDate = -1;//-1 means not set
    /**
     * Default upper bound, used when SetMaximumDate is never called; it also caps m_currDate when
     * a popup opens.
     */
    private long m_maxDate = 32503593600000L;//undefined
    /**
     * Starts as the current moment, time of day included, until SetSelectedDate or a selection
     * replaces it.
     */
    private long m_currDate = Calendar.getInstance().getTimeInMillis();//set default current date

    public void SetThis(long iAddress)
    {
        m_iAddress.set(iAddress);
    }

    public long GetThis()
    {
        return m_iAddress.get();
    }

    public void Popup(View anchorButton)
    {
        // The view must be a CFxPushButton, or the cast throws ClassCastException.
        m_anchorButton = ((CFxPushButton)anchorButton);
        m_anchorTouched = false;

        if(m_anchorButton != null)
        {
            m_anchorButton.setOnCFxTouchListener(new CFxPushButton.OnCFxTouchListener()
            {
                @Override
                public void onTouch(MotionEvent event)
                {
                    // Only a release that follows an outside touch which landed on the anchor
                    // counts; a release inside the button marks the tap as a close request, and
                    // one outside clears the touch mark.
                    if(event.getAction() == MotionEvent.ACTION_UP && m_anchorTouched)
                    {
                        Rect rect = new Rect(0, 0, m_anchorButton.getWidth(), m_anchorButton.getHeight());//check if touched inside
                        if(rect.contains((int)event.getX(), (int)event.getY()))
                            m_anchorClickedWhilePopupIsOpen = true;
                        else
                            m_anchorTouched = false;
                    }
                }
            });
        }

        // This call comes from the same tap that closed the popup, so the flag is consumed and no
        // new popup is shown.
        if(m_anchorClickedWhilePopupIsOpen)
        {
            m_anchorClickedWhilePopupIsOpen = false;
            return;
        }

        final Activity parent = CFxJavaDialog.GetParent();
        final View anchor = anchorButton;
        // All view and popup work runs on the parent activity's UI thread.
        parent.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                m_calendarView = new CalendarView(parent);
                final PopupWindow popup = new PopupWindow(m_calendarView);

                // Posting defers applying the range and date to the view's message queue; the null
                // check covers a popup already dismissed by then.
                m_calendarView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(m_calendarView != null)
                        {
                            // setDate fires onSelectedDayChange, and raising the counter makes
                            // that listener return early instead of reporting to native code.
                            m_filterCallback.incrementAndGet();//not to make onDateSelected call

                            if(m_minDate != -1)
                                m_calendarView.setMinDate(m_minDate);
                            if(m_maxDate != -1)
                                m_calendarView.setMaxDate(m_maxDate);

                            // Only the upper bound is clamped: a stored date later than m_maxDate
                            // is replaced by m_maxDate before it is shown.
                            if(m_currDate > m_maxDate)//if current date is out of max range then set the highest
                                m_currDate = m_maxDate;

                            m_calendarView.setDate(m_currDate);
                            m_filterCallback.decrementAndGet();
                        }
                    }
                });

                m_calendarView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A click on the calendar closes it, and clearing m_calendarView stops the
                        // setters from touching the dismissed view.
                        popup.dismiss();
                        m_calendarView = null;
                    }
                });

                m_calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
                {
                    @Override
                    public void onSelectedDayChange(final CalendarView view, int year, int month, int dayOfMonth)
                    {
                        // A nonzero count means the change came from setDate in this class.
                        if(m_filterCallback.get() != 0)
                            return;

                        Calendar date = Calendar.getInstance();
                        // Calendar.set leaves the millisecond field as it was, so the next step
                        // removes it; for example, a leftover 437 ms is dropped, giving an exact
                        // local midnight.
                        date.set(year, month, dayOfMonth, 0, 0, 0);
                        long msFromEpoch = date.getTimeInMillis();
                        msFromEpoch -= msFromEpoch % 60000;//make exactly minutes from epoch

                        Calendar currDate = Calendar.getInstance();
                        currDate.set(Calendar.HOUR_OF_DAY, 0);
                        currDate.set(Calendar.MINUTE, 0);
                        long msFromMinute = currDate.getTimeInMillis() % 60000;

                        // The stored date comes from SetSelectedDate in the same minute-aligned
                        // midnight form, so tapping the day already shown neither reports nor
                        // closes.
                        if(msFromEpoch != m_currDate)//only report an actual change of the date
                        {
                            msFromEpoch = date.getTimeInMillis() - date.getTimeInMillis() % 60000;
                            // Reports local midnight of the chosen day in epoch milliseconds, then
                            // closes the popup.
                            onDateSelected(m_iAddress.get(), msFromEpoch);
                            popup.dismiss();
                            m_calendarView = null;
                        }

                        // Stored even when unchanged, so later comparisons use the last day seen.
                        m_currDate = msFromEpoch;
                    }
                });

                popup.setTouchInterceptor(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(final View v, MotionEvent event)
                    {
                        // ACTION_OUTSIDE reaches this interceptor because the popup is made
                        // outside-touchable below.
                        if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
                        {

                            int location[] = new int[2];
                            int anchorLocation[] = new int[2];
                            anchor.getLocationOnScreen(anchorLocation);
                            popup.getContentView().getLocationOnScreen(location);

                            // The event is relative to the popup content, so adding the content's
                            // screen position gives screen coordinates; for example, content at
                            // (100, 500) and a touch at (-20, -60) give (80, 440), which is then
                            // tested against the anchor's screen rectangle.
                            int x = location[0] +(int)event.getX();
                            int y = location[1] +(int)event.getY();

                            int left = anchorLocation[0];
                            int top = anchorLocation[1];

                            Rect rect = new Rect(left, top,
                                    left +anchor.getWidth(),
                                    top +anchor.getHeight());

                            // Read by the anchor's touch listener on the following release.
                            m_anchorTouched = rect.contains(x, y);

                            popup.dismiss();
                            m_calendarView = null;
                            // The outside touch is consumed after dismissing.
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
                        // Inside a document activity, closing the popup also clears the document's
                        // active menu.
                        if (parent instanceof CFxDocumentActivity)
                        {
                            CFxApplication.GetApplication().GetActiveDocument().SetActiveMenu(null, null, null);
                        }
                    }
                });
                popup.setBackgroundDrawable(new ColorDrawable(CFxApplication.GetApplication().getResources().getColor(R.color.vader)));
                // Fixed size of 350 x 284 dp, for example 700 x 568 px at density 2.0.
                popup.setHeight(CalculateHeight());
                popup.setWidth(CalculateWidth());
                popup.setOutsideTouchable(true);
                popup.showAsDropDown(anchor);
            }
        });
    }

    //changes selected date to provided
    public void SetSelectedDate(long msFromEpoch)
    {
        // Drops hours and minutes here; the modulo below drops seconds and milliseconds, so
        // 14:37:25.500 becomes 00:00:00.000 of the same local day.
        Calendar date = new GregorianCalendar();
        date.setTimeInMillis(msFromEpoch);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        msFromEpoch = date.getTimeInMillis();
        m_currDate = msFromEpoch;
        m_currDate -= m_currDate % 60000;//change to exactly minutes from epoch

        if(m_calendarView != null)
        {
            // Moves an open view without triggering onDateSelected; setDate is called with
            // animation on and without centring.
            m_filterCallback.incrementAndGet();
            m_calendarView.setDate(m_currDate, true, false);
            m_filterCallback.decrementAndGet();
        }
    }

    public void SetMinimumDate(long msFromEpoch)
    {
        // Kept for the next popup and applied to an open view at once.
        m_minDate = msFromEpoch;

        if(m_calendarView != null)
            m_calendarView.setMinDate(msFromEpoch);
    }

    public void SetMaximumDate(long msFromEpoch)
    {
        // Kept for the next popup and applied to an open view at once; it also caps m_currDate
        // when a popup opens.
        m_maxDate = msFromEpoch;

        if(m_calendarView != null)
            m_calendarView.setMaxDate(msFromEpoch);
    }

    private int CalculateWidth()
    {
        // Converted once and cached for all widgets; at density 2.0 this is 700 px.
        if(s_Dip350 == 0)
            s_Dip350 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)350, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        return s_Dip350;
    }

    private int CalculateHeight()
    {
        // Converted once and cached for all widgets; at density 2.0 this is 568 px.
        if(s_Dip284 == 0)
            s_Dip284 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)284, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        return s_Dip284;
    }

    /**
     * Above 0 while this class is setting the date itself.
     */
    private AtomicInteger m_filterCallback = new AtomicInteger(0);
    /**
     * Null when no popup is open; every dismiss path inside this class resets it.
     */
    private CalendarView m_calendarView;

    private static int s_Dip350 = 0;
    private static int s_Dip284 = 0;
    /**
     * Called with the address given to SetThis and the chosen day's local midnight in epoch
     * milliseconds.
     */
    native void onDateSelected(long m_iAddress, long msFromEpoch);
}
