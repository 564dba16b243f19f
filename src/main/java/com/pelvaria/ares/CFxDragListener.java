/*
 * Accepts drags and, on drop, posts the stored drag text to the message queue for
 * CFxJNIEntryPoint.OnDrop.
 */
package com.pelvaria.ares;

import android.view.DragEvent;
import android.view.View;

public class CFxDragListener implements View.OnDragListener
{
    String m_sDragData;

    CFxDragListener()
    {
        m_sDragData = "";
    }

    /**
     * Writes to the listener held by the application's user IO, not to any other instance.
     */
    static void SetDragData(String sDragData)
    {
        CFxApplication.GetApplication().GetUserIO().GetDragListener().m_sDragData = sDragData;
    }

    @Override
    public boolean onDrag(View v, DragEvent event)
    {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning true keeps this view receiving the later drag events, including the
                // drop.
                return true;

            case DragEvent.ACTION_DROP:
            {
                final String sDragData = m_sDragData;
                // With no drag text the drop is refused and nothing is posted.
                if (sDragData.isEmpty())
                    return false;

                CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
                // The lambda uses the drag data taken at drop time, so a later SetDragData
                // does not change what is dropped.
                queue.PostMessage(queue.new CFxWorkingThreadAction(() ->
                {
                    CFxJNIEntryPoint.OnDrop(sDragData);
                }));
                return true;
            }

            default:
                return false;
        }
    }
}
