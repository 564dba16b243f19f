/*
 * Adapter for the file browser's RecyclerView that keeps two lists: the items last read from a
 * content provider, and the subset now on screen. Rebuild reads the provider. addAll then fills
 * the visible list with folders and headers in provider order, followed by the other files,
 * filtered by the current Filter and sorted by name, size or date. SetFilter swaps the Filter and
 * repeats that pass over the stored items without reading the provider again. Each item gives its
 * own layout id as its view type and binds itself to the holder made for that layout.
 */
package com.pelvaria.filebrowser;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

public class CFxFileList extends RecyclerView.Adapter<CFxFileBrowserItem.BaseViewHolder> {

    private CFxFileBrowserContentProvider m_Provider;
    /**
     * Items as read from the provider. remove, NameExists and SetFilter work on this list, so
     * files hidden by a filter still count.
     */
    List<CFxFileBrowserItem> m_unfilteredItems;
    /**
     * Items actually shown; every adapter callback indexes into this list.
     */
    List<CFxFileBrowserItem> m_currentItems;
    private OnRefreshListener m_Listener;
    public static final int eFilterName = 0;
    public static final int eFilterSize = 1;
    public static final int eFilterDate = 2;
    private int propertiesOrientation;
    private boolean isPropertiesOrientationValid = false;
    public boolean m_filtered;
    private Filter m_Filter;

    @NonNull
    @Override
    public CFxFileBrowserItem.BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is the layout resource id returned by the item's GetViewType, so it is
        // inflated directly and then matched to a holder class.
        LayoutInflater mInflater = (LayoutInflater) CFxApplication.GetApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = mInflater.inflate(viewType, parent, false);
        if (viewType == R.layout.file_list_filter_one_line || viewType == R.layout.file_list_filter_two_lines) {
            return new CFxFileListHeader.ViewHolder(layout);
        } else if (viewType == R.layout.listrow) {
            return new CFxFileBrowserItem.ViewHolder(layout);
        } else if(viewType == R.layout.file_list_cloud || viewType == R.layout.file_list_cloud_two_line) {
            return new CFxFileListCloudSeparator.ViewHolder(layout);
        }
        else {
            return new CFxFileBrowserItem.BaseViewHolder(layout);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CFxFileBrowserItem.BaseViewHolder holder, int position) {
        CFxFileBrowserItem item = m_currentItems.get(position);
        item.Bind(holder, position);
    }

    @Override
    public int getItemCount() {
        return m_currentItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return m_currentItems.get(position).GetViewType();
    }

    public CFxFileList(Context context) {
        m_Filter = new Filter();
        m_Filter._ascending = true;
        m_Filter._drawingsOnly = false;
        m_Filter._type = eFilterName;

        // Both fields start as the same list, so until Rebuild assigns the provider's list,
        // clear() also empties the unfiltered items.
        m_currentItems = m_unfilteredItems = new ArrayList<CFxFileBrowserItem>();
    }

    public Filter GetCurrentFilter() {
        return m_Filter;
    }

    /**
     * Rebuilds the visible list from the stored items only. A new Handler binds to the calling
     * thread's Looper, so this must run on a thread that has one; the final redraw is posted to
     * it.
     */
    public void SetFilter(Filter filter) {
        m_Filter = filter;

        clear();
        addAll(m_unfilteredItems);
        Handler handler = new Handler();
        handler.post(() -> notifyDataSetChanged());
    }

    public static interface OnRefreshListener {
        void onRefreshBegin();

        void onRefreshEnd();
    }

    /**
     * Set the listener that will receive notifications every time the refresh of
     * the content occurs.
     */

    public void SetOnRefreshListener(OnRefreshListener listener) {
        m_Listener = listener;
    }

    public void SetProvider(CFxFileBrowserContentProvider provider) {
        // The old provider is detached and released first, so its refresh callback cannot reach
        // this adapter after the switch.
        if (m_Provider != null) {
            m_Provider.SetOnRefreshFinishedListener(null);
            m_Provider.FreeResources();
        }
        m_Provider = provider;
        // Rebuild sends onRefreshBegin itself, while onRefreshEnd arrives only through this
        // provider callback.
        m_Provider.SetOnRefreshFinishedListener(new CFxFileBrowserContentProvider.OnRefreshFinishedListener() {
            @Override
            public void onRefreshFinished() {
                if (m_Listener != null)
                    m_Listener.onRefreshEnd();
            }
        });
    }

    public void OnConfigurationChange(Configuration newConfig) {
        // Forces a rebind because row layouts can depend on the configuration; for example, the
        // cloud separator picks its layout from a resource flag.
        isPropertiesOrientationValid = false;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list without clearing it, so callers clear first. Each folder or
     * header is added at once, with one redraw per item.
     */
    public void addAll(Collection<? extends CFxFileBrowserItem> collection) {
        Vector<CFxFileBrowserItem> filteredItems = new Vector<CFxFileBrowserItem>();
        for (CFxFileBrowserItem item : collection) {
            if (item.IsFolder() || item instanceof CFxFileListHeader)
                add(item);
            else
                filteredItems.add(item);
        }



        if (m_Filter._drawingsOnly) {
            filteredItems.removeIf(new Predicate<CFxFileBrowserItem>() {
                @Override
                public boolean test(CFxFileBrowserItem cFxFileBrowserItem) {
                    return cFxFileBrowserItem.GetFileType() != CFxFileBrowserContentProvider.CFxFileType.Drawing;
                }
            });
        }

        // For example, with eFilterSize and _ascending false, sizes 10, 30 and 20 compare as 1 or
        // -1, the results are negated, and the order becomes 30, 20, 10. Equal sizes or dates
        // return 0 and keep their relative order, since List.sort is stable. Names use
        // String.compareTo, so the order is case-sensitive and "Zeta" comes before "alpha".
        filteredItems.sort(new Comparator<CFxFileBrowserItem>() {
            @Override
            public int compare(CFxFileBrowserItem cFxFileBrowserItem, CFxFileBrowserItem t1) {
                int result = 0;
                switch (m_Filter._type) {
                    case eFilterName:
                        result = cFxFileBrowserItem.GetDisplayName().compareTo(t1.GetDisplayName());
                        break;
                    case eFilterSize:
                        if (cFxFileBrowserItem.GetSize() != t1.GetSize())
                            result = cFxFileBrowserItem.GetSize() >= t1.GetSize() ? 1 : -1;
                        break;
                    case eFilterDate:
                        if (cFxFileBrowserItem.GetLastModified() != t1.GetLastModified())
                            result = cFxFileBrowserItem.GetLastModified() >= t1.GetLastModified() ? 1 : -1;
                        break;
                }
                return m_Filter._ascending ? result : -result;
            }
        });
        m_currentItems.addAll(filteredItems);

        notifyDataSetChanged();
    }

    public void add(CFxFileBrowserItem item) {
        m_currentItems.add(item);
        notifyDataSetChanged();
    }

    public void remove(CFxFileBrowserItem item) {
        // The index is taken before removal, so notifyItemRemoved reports the position the row
        // had.
        int index = m_currentItems.indexOf(item);
        m_currentItems.remove(item);
        m_unfilteredItems.remove(item);
        notifyItemRemoved(index);
    }

    public void clear() {
        m_currentItems.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return m_currentItems.size();
    }

    public CFxFileBrowserItem getItem(int pos) {
        return m_currentItems.get(pos);
    }

    public int GetUnfilteredCount() {
        return m_unfilteredItems.size();
    }

    public CFxFileBrowserItem GetUnfilteredItem(int pos) {
        return m_unfilteredItems.get(pos);
    }


    /**
     * This method updates the list with items from the content provider. This method
     * will block the current thread while reading the content from the provider.
     * Subclasses must make sure this method gets called in a thread that can tolerate
     * blocking (i.e. background thread)
     */
    public void Rebuild() {
        if (m_Listener != null)
            m_Listener.onRefreshBegin();
        // Locks the adapter while the lists are replaced; the listener call and the browser button
        // updates stay outside the lock.
        synchronized (this) {
            clear();
            m_unfilteredItems = m_Provider.Populate();
            addAll(m_unfilteredItems);
            notifyDataSetChanged();
        }
        CFxFileBrowser fb = CFxApplication.GetApplication().GetBrowser();
        fb.SetBackButton();
        // The New button is hidden only for a CFxStorageContentProvider whose m_Folder is empty,
        // and shown for every other provider.
        fb.ShowNewButton(m_Provider instanceof CFxStorageContentProvider
                && ((CFxStorageContentProvider) m_Provider).m_Folder.isEmpty()
                ? View.GONE : View.VISIBLE);
    }

    public CFxFileBrowserContentProvider GetProvider() {
        return m_Provider;
    }

    public boolean IsEmpty() {
        return false;
    }

    /**
     * An exact match is checked first. For a CFxStorageContentProvider a second pass also accepts
     * a difference in case only, so "Plan.dwg" counts as existing when "plan.dwg" is listed.
     * Headers never count.
     */
    public boolean NameExists(String name) {
        for (CFxFileBrowserItem item : m_unfilteredItems) {
            if (item.GetDisplayName().equals(name) && !(item instanceof CFxFileListHeader))
                return true;
        }
        if (m_Provider instanceof CFxStorageContentProvider) {
            for (CFxFileBrowserItem item : m_unfilteredItems) {
                if (item.GetDisplayName().equalsIgnoreCase(name) && !(item instanceof CFxFileListHeader))
                    return true;
            }
        }
        return false;
    }

    public class Filter {
        /**
         * One of eFilterName, eFilterSize or eFilterDate. Any other value leaves the comparator at
         * 0, so files keep provider order.
         */
        int _type;
        boolean _ascending;
        boolean _drawingsOnly;

        Filter() {
        }
    }


}
