/*
 * Displays a list whose rows come from a native model reached through a stored address, as one
 * item in a custom layout system. UpdateModel reads each row's text, flags, colours and icon
 * through the native getters into the original lists. ApplyFilter then builds filtered lists, or
 * reuses the originals when there is no filter, and hands them to ListViewAdapter, which binds
 * them to row views. UpdateItems refreshes single rows and queues their filtered positions, but
 * the RecyclerView is only told once the layout system calls Validate on an invalidated item.
 * Clicks go the other way: they are translated back to original row numbers and posted to the
 * message queue before reaching the native onItemClicked.
 */
package com.pelvaria.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CFxListView extends RecyclerView implements CFxLayoutItem {
    /**
     * The adapter does not copy the lists; ApplyFilter assigns references to them, so writes to
     * the filtered lists are what the adapter binds.
     */
    ListViewAdapter m_Adapter;
    String m_Filter;
    ArrayList<String> m_OriginalItems;
    ArrayList<Long> m_OriginalColor;
    ArrayList<Integer> m_OriginalState;
    ArrayList<Long> m_OriginalBkgnd;
    ArrayList<Long> m_FilteredColor;
    ArrayList<Integer> m_FilteredState;
    ArrayList<Long> m_FilteredBkgnd;
    ArrayList<String> m_FilteredItems;
    ArrayList<Bitmap> m_OriginalIcons;
    ArrayList<Bitmap> m_FilteredIcons;
    /**
     * Both maps are null while no filter is active; in that case filtered and original positions
     * are the same and the filtered lists are the original list objects.
     */
    ArrayMap<Integer, Integer> m_FilteredToOriginalMap;
    ArrayMap<Integer, Integer> m_OriginalToFilteredMap;
    /**
     * Address handed to every native call to identify the model on the native side; set through
     * SetThis.
     */
    private long m_iAddress;
    /**
     * Counts rows with a non-null icon; onCreateViewHolder adds an icon column only while this is
     * above zero.
     */
    private int m_iIconCount;
    /**
     * Original row index that is highlighted with the obi colour, or -1 for no current row.
     */
    private int m_iCurrentRow;
    /**
     * Pending work for Validate: a full update takes precedence over the per-row list, and both
     * are cleared once Validate has notified the adapter.
     */
    AtomicBoolean m_FullUpdate = new AtomicBoolean(false);
    AtomicReference<ArrayList<Integer>> m_indicesToUpdate = new AtomicReference<>(null);
    float m_Weight = 0.f;
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    CFxLayoutItem m_Parent = null;
    AtomicBoolean m_Valid = new AtomicBoolean(true);
    CFxPreferableSizeHandler m_PreferableSize = new CFxPreferableSizeHandler();

    /**
     * Order of the constants matters because SetElideMode picks one by position: 0 is WrapElide
     * and 4 is ShrinkElide.
     */
    public enum ElideMode {
        WrapElide,
        TrailingEllipsisElide,
        CenteredEllipsisElide,
        LeadingEllipsisElide,
        ShrinkElide
    }

    public CFxListView() {
        super(CFxApplication.GetApplication());
        m_Adapter = new ListViewAdapter();
        setAdapter(m_Adapter);
        setLayoutManager(new LinearLayoutManager(CFxApplication.GetApplication()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(CFxApplication.GetApplication(), DividerItemDecoration.VERTICAL);
        final GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{getResources().getColor(R.color.dark), getResources().getColor(R.color.dark)});
        gd.setSize(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        itemDecoration.setDrawable(gd);
        addItemDecoration(itemDecoration);
        m_Filter = "";
        m_iIconCount = 0;
        // -1 means no row is current, so no background is replaced by the highlight colour.
        m_iCurrentRow = -1;
        m_Adapter.setOnItemClicked(new ListViewAdapter.OnItemClickedListener() {
            @Override
            public void onClicked(int index) {
                // The click is not handled inline but wrapped as a CFxWorkingThreadUIAction and
                // posted to the application's message queue; the filter map is read when that
                // action runs.
                CFxMessageQueue msgQueue = CFxApplication.GetApplication().GetMessageQueue();
                msgQueue.PostMessage(msgQueue.new CFxWorkingThreadUIAction(new Runnable() {
                    @Override
                    public void run() {
                        int i = index;
                        if ((m_FilteredToOriginalMap != null) && (m_FilteredToOriginalMap.containsKey(index))) {
                            // ArrayMap keeps entries sorted by key hash and an Integer hashes to
                            // its own value, so with keys 0 to n-1 the entry at position index is
                            // the one for key index; for example filtered row 1 may map to
                            // original row 4.
                            i = m_FilteredToOriginalMap.valueAt(index);
                        }
                        onItemClicked(m_iAddress, i);
                    }
                }));
            }
        });
    }

    void SetThis(long addr) {
        m_iAddress = addr;
    }

    long GetThis() {
        return m_iAddress;
    }

    public native int getItemsCount(long Address);

    public native int getItemFlags(long Address, int index);

    public native long getItemColor(long Address, int index);

    public native long getBackgroundColor(long Address, int index);

    public native String getItemDisplayRole(long Address, int index);

    public native Bitmap getItemDecorationRole(long Address, int index);

    public native void onItemClicked(long Address, int index);

    /**
     * Rebuilds all rows from the native model, then refilters; setting m_FullUpdate makes the next
     * Validate call notifyDataSetChanged instead of per-row updates.
     */
    public void UpdateModel() {
        m_FullUpdate.set(true);
        m_OriginalItems = new ArrayList<>();
        m_OriginalState = new ArrayList<>();
        m_OriginalColor = new ArrayList<>();
        m_OriginalBkgnd = new ArrayList<>();
        m_OriginalIcons = new ArrayList<>();
        m_iIconCount = 0;
        int size = getItemsCount(m_iAddress);
        for (int i = 0; i < size; i++) {
            String item = getItemDisplayRole(m_iAddress, i);
            Integer state = getItemFlags(m_iAddress, i);
            Long color = getItemColor(m_iAddress, i);
            // The current row ignores the model's background and gets the obi highlight colour
            // instead, so moving the current row requires reloading those rows.
            Long bkgnd = (i == m_iCurrentRow) ? (long)getContext().getColor(R.color.obi) : getBackgroundColor(m_iAddress, i);
            Bitmap icon = getItemDecorationRole(m_iAddress, i);
            m_OriginalItems.add(item);
            m_OriginalState.add(state);
            m_OriginalColor.add(color);
            m_OriginalBkgnd.add(bkgnd);
            m_OriginalIcons.add(icon);
            if (icon != null)
                ++m_iIconCount;
        }
        ApplyFilter();
    }

    /**
     * Reloads the old row so it loses the highlight and the new row so it gains it; when the index
     * is unchanged the first call already refreshes it.
     */
    public void SetCurrentIndex(int index) {
        int old = m_iCurrentRow;
        m_iCurrentRow = index;
        if (old >= 0 && old < m_OriginalItems.size())
            UpdateItems(old, 0, old, 0);
        if (old != m_iCurrentRow && m_iCurrentRow >= 0)
            UpdateItems(m_iCurrentRow, 0, m_iCurrentRow, 0);
    }

    public void SetFilter(String filter) {
        m_Filter = filter;
        ApplyFilter();
    }

    /**
     * Invalidates this item's layout branch so Validate runs again, and always marks a full update
     * because row positions may all shift.
     */
    private void ApplyFilter() {

        CFxLayoutData.InvalidateBranch(this);
        m_FullUpdate.set(true);
        if (m_Filter == null || m_Filter.length() == 0) {
            m_FilteredItems = m_OriginalItems;
            m_FilteredState = m_OriginalState;
            m_FilteredColor = m_OriginalColor;
            m_FilteredBkgnd = m_OriginalBkgnd;
            m_FilteredIcons = m_OriginalIcons;
            m_FilteredToOriginalMap = null;
            m_OriginalToFilteredMap = null;
        } else {
            m_FilteredItems = new ArrayList<>();
            m_FilteredState = new ArrayList<>();
            m_FilteredColor = new ArrayList<>();
            m_FilteredBkgnd = new ArrayList<>();
            m_FilteredIcons = new ArrayList<>();
            m_FilteredToOriginalMap = new ArrayMap<>();
            m_OriginalToFilteredMap = new ArrayMap<>();
            // The filter is a case-insensitive regular expression and find() matches anywhere in
            // the text, so filter "ab" keeps "xAby"; a malformed pattern makes Pattern.compile
            // throw PatternSyntaxException.
            Pattern pattern = Pattern.compile(m_Filter, Pattern.CASE_INSENSITIVE);
            for (int i = 0; i < m_OriginalItems.size(); i++) {
                Matcher matcher = pattern.matcher(m_OriginalItems.get(i));
                if (matcher.find()) {
                    // Both maps are filled before adding the row, so m_FilteredItems.size() is the
                    // filtered index the row is about to take: with originals 0 and 2 matching, 0
                    // maps to 0 and 2 maps to 1.
                    m_FilteredToOriginalMap.put(m_FilteredItems.size(), i);
                    m_OriginalToFilteredMap.put(i, m_FilteredItems.size());
                    m_FilteredItems.add(m_OriginalItems.get(i));
                    m_FilteredState.add(m_OriginalState.get(i));
                    m_FilteredColor.add(m_OriginalColor.get(i));
                    m_FilteredBkgnd.add(m_OriginalBkgnd.get(i));
                    if (m_OriginalIcons.size() > i)
                        m_FilteredIcons.add(m_OriginalIcons.get(i));
                }
            }
        }
        m_Adapter.m_Items = m_FilteredItems;
        m_Adapter.m_State = m_FilteredState;
        m_Adapter.m_Color = m_FilteredColor;
        m_Adapter.m_Bkgnd = m_FilteredBkgnd;
        m_Adapter.m_Icons = m_FilteredIcons;
    }

    /**
     * Only rows are used; the column arguments are ignored. Each row in the inclusive range is
     * read again from the native model into the original lists, and its filtered position is
     * queued for Validate.
     */
    public void UpdateItems(int StartRow, int StartColumn, int EndRow, int EndColumn) {
        if (m_indicesToUpdate.get() == null)
            m_indicesToUpdate.set(new ArrayList<Integer>());
        ArrayList<Integer> indicesToUpdate = m_indicesToUpdate.get();
        for (int ind = StartRow; ind <= EndRow; ind++) {
            int i = ind;
            // With a filter active, a row that did not pass it maps to -1; it is still updated in
            // the original lists but is neither queued nor written to the filtered lists. Rows are
            // not matched against the filter again here.
            if ((m_OriginalToFilteredMap != null)) {
                Integer f = m_OriginalToFilteredMap.get(ind);
                i = (f != null) ? f : -1;
            }
            if (i >= 0 && !indicesToUpdate.contains(i))
                indicesToUpdate.add(i);
            String item = getItemDisplayRole(m_iAddress, ind);
            Integer state = getItemFlags(m_iAddress, ind);
            Long color = getItemColor(m_iAddress, ind);
            Long bkgnd = (ind == m_iCurrentRow) ? (long)getContext().getColor(R.color.obi) : getBackgroundColor(m_iAddress, ind);
            Bitmap icon = getItemDecorationRole(m_iAddress, ind);
            m_OriginalItems.set(ind, item);
            m_OriginalState.set(ind, state);
            m_OriginalColor.set(ind, color);
            m_OriginalBkgnd.set(ind, bkgnd);
            m_OriginalIcons.set(ind, icon);
            // Without a filter the filtered lists are the original lists, so the writes above
            // already updated them and this block is skipped.
            if (m_OriginalToFilteredMap != null && i >= 0) {
                m_FilteredItems.set(i, item);
                m_FilteredState.set(i, state);
                m_FilteredColor.set(i, color);
                m_FilteredBkgnd.set(i, bkgnd);
                m_FilteredIcons.set(i, icon);
            }

        }
        m_indicesToUpdate.set(indicesToUpdate);
        CFxLayoutData.InvalidateBranch(this);
    }

    public void SetElideMode(int elideMode) {
        // The integer is the constant's position in ElideMode; a value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        ElideMode mode = ElideMode.values()[elideMode];
        m_Adapter.setElideMode(mode);
    }

    @Override
    public void SetPreferableSize(int dipWidth, int dipHeight) {
        m_PreferableSize.SetDipWidth(dipWidth);
        m_PreferableSize.SetDipHeight(dipHeight);
    }

    @Override
    public int GetPreferableWidth() {
        return m_PreferableSize.GetPixelWidth();
    }

    @Override
    public int GetPreferableHeight() {
        return m_PreferableSize.GetPixelHeight();
    }

    /**
     * Called by the layout system; visibility is applied on every call, while adapter
     * notifications are sent only when the item had been invalidated.
     */
    @Override
    public void Validate() {
        setVisibility(m_bVisibility.get() ? View.VISIBLE : View.GONE);
        if (!m_Valid.get()) {
            if (m_FullUpdate.get())
                m_Adapter.notifyDataSetChanged();
            else if (m_indicesToUpdate.get() != null) {
                for (Integer index : m_indicesToUpdate.get())
                    m_Adapter.notifyItemChanged(index);
            }
            m_FullUpdate.set(false);
            m_indicesToUpdate.set(null);
        }
        m_Valid.set(true);
    }

    @Override
    public void SetWeight(float weight) {
        m_Weight = weight;
    }

    @Override
    public float GetWeight() {
        return m_Weight;
    }

    @Override
    public void SetVisible(boolean visible) {
        m_bVisibility.set(visible);
    }

    @Override
    public boolean IsVisible() {
        return m_bVisibility.get();
    }

    @Override
    public void SetParent(CFxLayoutItem parent) {
        m_Parent = parent;
    }

    @Override
    public CFxLayoutItem GetParent() {
        return m_Parent;
    }

    @Override
    public boolean IsValid() {
        return m_Valid.get();
    }

    @Override
    public void Invalidate() {
        m_Valid.set(false);
    }

    @Override
    public boolean IsWidthExpanding() {
        // The list grows only vertically in the layout: height expands, width does not.
        return false;
    }

    @Override
    public boolean IsHeightExpanding() {
        return true;
    }

    @Override
    public int GetCalculatedWidth() {
        // Returns -1 rather than a measured size; the layout relies on the preferable size and
        // expansion flags instead.
        return -1;
    }

    @Override
    public int GetCalculatedHeight() {
        return -1;
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        // A list is a leaf in the layout tree, so it reports no children.
        return null;
    }

    public static class ListViewAdapter extends RecyclerView.Adapter<ViewHolder> {
        private OnItemClickedListener m_Listener = null;
        public ArrayList<String> m_Items = null;
        public ArrayList<Integer> m_State = null;
        public ArrayList<Long> m_Color = null;
        public ArrayList<Long> m_Bkgnd = null;
        public ArrayList<Bitmap> m_Icons = null;
        private ElideMode m_ElideMode = ElideMode.WrapElide;
        /**
         * Last positive width seen on a label, used for labels not yet laid out, whose getWidth()
         * is still 0.
         */
        private int m_SubstituteWidth = 0;
        static int s_ItemHeight = 0;
        static int s_IconWidth = 0;
        static int s_ItemMargin = 0;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Row height (46dp), icon width (36dp) and margin (9dp) are converted to pixels once
            // and cached for all adapters, using the application's display metrics.
            if (s_ItemHeight == 0)
                s_ItemHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46.f, CFxApplication.GetApplication().getResources().getDisplayMetrics()));
            if (s_IconWidth == 0)
                s_IconWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36.f, CFxApplication.GetApplication().getResources().getDisplayMetrics()));
            if (s_ItemMargin == 0)
                s_ItemMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9.f, CFxApplication.GetApplication().getResources().getDisplayMetrics()));

            LinearLayout l = new LinearLayout(CFxApplication.GetApplication());
            l.setOrientation(LinearLayout.HORIZONTAL);
            int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
            l.setLayoutParams(new LinearLayout.LayoutParams(matchParent, ViewGroup.LayoutParams.WRAP_CONTENT));

            l.setBackgroundColor(CFxApplication.GetApplication().getResources().getColor(R.color.jango));
            // The parent passed in is the RecyclerView itself; the icon column exists only if some
            // row had an icon when this holder was created.
            if (((CFxListView)parent).m_iIconCount > 0) {
                ImageView icon = new ImageView(CFxApplication.GetApplication());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s_IconWidth, s_ItemHeight);
                lp.setMarginStart(s_ItemMargin);
                icon.setTag("icon");
                l.addView(icon, lp);
            }

            TextView text = new TextView(CFxApplication.GetApplication());
            text.setTag("text");
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTextSize(13);
            text.setBackgroundColor(CFxApplication.GetApplication().getResources().getColor(R.color.transparent));
            text.setTextColor(CFxApplication.GetApplication().getResources().getColor(R.color.rey));
            text.setMinHeight(s_ItemHeight);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(matchParent, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMarginStart(s_ItemMargin);
            l.addView(text, lp);
            return new ViewHolder(l);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Holders without a text label are left unbound.
            if (holder.m_Label == null)
                return;
            if (position >= 0 && position < m_Items.size()) {
                Bitmap bmp = m_Icons.get(position);
                if (holder.m_Icon != null) {
                    holder.m_Icon.setImageBitmap(bmp);
                    holder.m_Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                String text = m_Items.get(position);
                if (m_ElideMode == ElideMode.WrapElide)
                    text = text.replaceAll("(.)(?=.)", "$1\u2060");
                holder.m_Label.setText(text);
                holder.m_View.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (m_Listener != null) {
                            // The position is read at click time instead of captured from this
                            // bind, so a holder reused for another row reports the row it now
                            // shows.
                            final int pos = holder.getAdapterPosition();
                            if (pos != RecyclerView.NO_POSITION)
                                m_Listener.onClicked(pos);
                        }
                    }
                });
                // 0x20 is the "enabled" item flag
                boolean enabled = ((m_State.get(position) & 0x20) != 0);
                holder.m_View.setEnabled(enabled);

                // Size is reset to 13sp before measuring, so a shrink applied in an earlier bind
                // of this holder does not carry over.
                if (m_ElideMode != ElideMode.WrapElide) {
                    TextView tv = holder.m_Label;
                    int viewWidth = tv.getWidth();
                    tv.setTextSize(13);
                    float defaultSize = tv.getTextSize();
                    // Dividing by 0.95 adds a 5% margin to the measured width.
                    float textWidth = tv.getPaint().measureText(text)/0.95f;
                    if (viewWidth > 0)
                        m_SubstituteWidth = viewWidth;
                    else
                        viewWidth = m_SubstituteWidth;
                    // Scales the text in proportion to the width: with a 40px default size, a
                    // 300px view and text measuring 380px (400px with margin), the size becomes 40
                    // * 300 / 400 = 30px. Math.min keeps it from growing when text already fits.
                    float computedSize = Math.min(defaultSize, defaultSize * viewWidth / textWidth);

                    // Eliding only happens when a width is known and the text is wider than it;
                    // otherwise the 13sp size and current line settings stay.
                    if (viewWidth > 0 && textWidth > viewWidth) {
                        switch (m_ElideMode) {
                            case ShrinkElide:
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, computedSize);
                                break;
                            case LeadingEllipsisElide:
                                tv.setEllipsize(TextUtils.TruncateAt.START);
                                tv.setSingleLine(true);
                                break;
                            case CenteredEllipsisElide:
                                tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                tv.setSingleLine(true);
                                break;
                            case TrailingEllipsisElide:
                                tv.setEllipsize(TextUtils.TruncateAt.END);
                                tv.setSingleLine(true);
                                break;
                            case WrapElide:
                                tv.setSingleLine(false);
                                break;
                        }
                    }
                }

                Long textColor = m_Color.get(position);
                // -1 means no colour from the model, so the default enabled or disabled colour is
                // used; otherwise the value is read as 8 hex digits AARRGGBB.
                if (textColor != -1) {
                    String colorS = String.format("%08X", textColor);
                    // For 0xFF112233 the string is "FF112233", giving alpha 255, red 17, green 34
                    // and blue 51.
                    int a = Integer.valueOf(colorS.substring(0, 2), 16);
                    int r = Integer.valueOf(colorS.substring(2, 4), 16);
                    int g = Integer.valueOf(colorS.substring(4, 6), 16);
                    int b = Integer.valueOf(colorS.substring(6, 8), 16);
                    holder.m_Label.setTextColor(Color.argb(a, r, g, b));
                } else {
                    if (enabled)
                        holder.m_Label.setTextColor(CFxApplication.GetApplication().getResources().getColor(R.color.rey));
                    else
                        holder.m_Label.setTextColor(CFxApplication.GetApplication().getResources().getColor(R.color.clone));
                }
                Long bkgColor = m_Bkgnd.get(position);
                // -1 again selects the default jango background; any other value is narrowed to
                // its low 32 bits and used as an ARGB colour.
                if (bkgColor == -1)
                    holder.m_View.setBackgroundColor(CFxApplication.GetApplication().getResources().getColor(R.color.jango));
                else
                    holder.m_View.setBackgroundColor(bkgColor.intValue());
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until ApplyFilter has assigned the lists.
            return m_Items == null ? 0 : m_Items.size();
        }

        public void setOnItemClicked(OnItemClickedListener listener) {
            m_Listener = listener;
        }

        private void setElideMode(ElideMode mode) {
            m_ElideMode = mode;
        }

        interface OnItemClickedListener {
            void onClicked(int index);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView m_Label;
        ImageView m_Icon;
        View m_View;

        /**
         * Views are found by the tags set in onCreateViewHolder; m_Icon stays null when the row
         * was built without an icon column.
         */
        public ViewHolder(View v) {
            super(v);
            m_View = v;
            m_Icon = m_View.findViewWithTag("icon");
            m_Label = m_View.findViewWithTag("text");
        }

        View GetView() {
            return m_View;
        }
    }
}
