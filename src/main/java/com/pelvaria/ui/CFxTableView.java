/*
 * Shows a grid of cells whose contents come from native code, reached through the address stored
 * by SetThis. UpdateModel reads each cell's text, icon, flags, bold flag and background color into
 * flat row-major lists and computes a pixel width for each column; the adapter holds references to
 * these same lists. UpdateItems re-reads a rectangle of cells in place and records their flat
 * indices. Both only invalidate the layout branch; Validate later sets the grid spans or notifies
 * the adapter. Clicks are turned back into row and column and posted to the message queue, which
 * calls native onItemClicked.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class CFxTableView extends RecyclerView implements CFxLayoutItem
{
    //region TableViewAdapter
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Finds the icon and label by the tags that onCreateViewHolder sets; for a view without
         * those tags the fields stay null, and onBindViewHolder then returns early.
         */
        public ViewHolder(View view)
        {
            super(view);
            m_View = view;
            m_Icon = (ImageView)view.findViewWithTag("icon");
            m_Label = (TextView)m_View.findViewWithTag("text");
        }

        TextView m_Label;
        ImageView m_Icon;
        View m_View;
    }

    /**
     * Binds one cell per adapter position, reading the flat row-major lists that UpdateModel
     * assigns. Each list must have one entry per position, so a cell at row r and column c sits at
     * r * m_columnCount + c.
     */
    public static class TableViewAdapter extends RecyclerView.Adapter<ViewHolder>
    {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The pixel sizes are static, so they are computed from density-independent units on
            // first use and shared by every adapter. For example, 46dp at a display density of 2.0
            // gives 92 px.
            if(s_ItemHeight == 0)
            {
                s_ItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, CFxApplication.GetApplication().getResources().getDisplayMetrics());
            }
            if(s_IconWidth == 0)
            {
                s_IconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, CFxApplication.GetApplication().getResources().getDisplayMetrics());
            }
            if(s_ItemMargin == 0)
            {
                s_ItemMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, CFxApplication.GetApplication().getResources().getDisplayMetrics());
            }

            LinearLayout tableViewRow = new LinearLayout(CFxApplication.GetApplication());
            tableViewRow.setOrientation(LinearLayout.HORIZONTAL);
            tableViewRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView image = new ImageView(CFxApplication.GetApplication());
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(s_IconWidth, s_ItemHeight);
            image.setTag("icon");
            tableViewRow.addView(image, imageParams);

            TextView text = new TextView(CFxApplication.GetApplication());
            text.setTag("text");
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTextSize(13);
            text.setBackgroundColor(CFxApplication.GetApplication().getResources().getColor(R.color.transparent));
            // Every label gets the style's text color when it is created. Binding does not change
            // this color later.
            text.setTextColor(m_Style._textColor);
            // A minimum height keeps short or empty labels as tall as the icon, so rows line up.
            text.setMinHeight(s_ItemHeight);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER_VERTICAL;
            textParams.setMarginStart(s_ItemMargin);
            tableViewRow.addView(text, textParams);

            return new ViewHolder(tableViewRow);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            // A holder without a label cannot be bound. Positions outside the list are ignored
            // rather than throwing, so a bind that runs after the data shrinks does nothing.
            if(holder.m_Label == null)
            {
                return;
            }
            if(position < 0 || position >= m_Items.size())
            {
                return;
            }

            // With 3 columns, position 7 maps to column 7 % 3 = 1. When there are no columns, the
            // position itself is used as the column index.
            int columnPosition = position;
            if (m_columnCount > 0) {
                columnPosition = position % m_columnCount;
            }

            // The icon is given the whole column's pixel width from UpdateModel, not a separate
            // icon width, and its height is the shared row height.
            int iconWidth = m_ColumnPixelWidths.get(columnPosition);
            // Icon
            Bitmap bmp = m_Icons.get(position);
            if(bmp != null)
            {
                holder.m_Icon.setImageBitmap(m_Icons.get(position));
                holder.m_Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(iconWidth, s_ItemHeight);
                holder.m_Icon.setLayoutParams(imageParams);
            }

            // A cell without a bitmap hides the icon with GONE, so it takes no space and the label
            // starts at the row's edge.
            holder.m_Icon.setVisibility(bmp != null ? View.VISIBLE : View.GONE);

            // Label
            String lbl = m_Items.get(position);
            if(lbl != null)
            {
                // WORD_JOINER is used after each char except last one
                String formattedToWrap = lbl.replaceAll("(.)(?=.)", "$1\u2060");
                holder.m_Label.setText(formattedToWrap);
            }
            holder.m_Label.setVisibility(lbl != null ? View.VISIBLE : View.GONE);
            // The boxed Boolean is unboxed here, so the bold list must have an entry for every
            // position.
            int textWeight = m_BoldFonts.get(position) ? Typeface.BOLD : Typeface.NORMAL;
            holder.m_Label.setTypeface(null, textWeight);

            // The listener captures the position at bind time, so a recycled holder gets a new
            // listener on each bind.
            holder.m_View.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(m_Listener != null)
                    {
                        m_Listener.onClicked(position);
                    }
                }
            });

            // 0x20 marks an enabled item
            boolean enabled = (m_State.get(position) & 0x20) != 0;
            holder.m_View.setEnabled(enabled);

            // The native color arrives as a long. The cast keeps its low 32 bits as an ARGB int,
            // so 0xFFFF0000L becomes -65536, which is opaque red.
            Long backgroundColor = m_BackgroundColors.get(position);
            holder.m_View.setBackgroundColor((int) (long) backgroundColor);

            // Fitting the text needs the label's real width, which can still be 0 before the first
            // layout pass. The last nonzero width seen is kept in m_SubstituteWidth and shared by
            // later binds.
            if(m_ElideMode != CFxListView.ElideMode.WrapElide)
            {
                TextView labelView = holder.m_Label;
                int defaultFontSize = 13;
                int viewWidth;
                viewWidth = labelView.getWidth();

                // Recycled labels may still carry a size that an earlier bind shrank, so the size
                // is reset to 13sp before measuring.
                labelView.setTextSize(defaultFontSize);
                String text = (String) labelView.getText();
                float textSize = labelView.getTextSize();
                float textWidth = labelView.getPaint().measureText(text);
                // Dividing by 0.95 adds about 5% slack to the measured width. For example, a 190
                // px text counts as 200 px.
                float actualWidth = textWidth / 0.95f;

                //if view return 0 width use substitute
                if (viewWidth > 0)
                {
                    m_SubstituteWidth = viewWidth;
                }
                else
                {
                    viewWidth = m_SubstituteWidth;
                }

                // The size scales by the ratio of the available width to the padded width. With a
                // 26 px size, a 200 px padded width and a 100 px view, the new size is 26 * 100 /
                // 200 = 13 px. The Math.min call keeps the text from ever growing.
                float newTextSize = textSize * (float) viewWidth / actualWidth; //improve not proportional
                newTextSize = Math.min(textSize, newTextSize);

                // Nothing changes unless the padded text is wider than a known width. Empty text
                // measures 0, so it always skips this branch.
                if (viewWidth > 0 && actualWidth > viewWidth)
                {
                    switch (m_ElideMode)
                    {
                        case ShrinkElide:
                            // The computed size is already in pixels, so COMPLEX_UNIT_PX stops it
                            // from being scaled again by density.
                            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                            break;
                        case TrailingEllipsisElide:
                            labelView.setEllipsize(TextUtils.TruncateAt.END);
                            labelView.setSingleLine(true);
                            break;
                        case LeadingEllipsisElide:
                            labelView.setEllipsize(TextUtils.TruncateAt.START);
                            labelView.setSingleLine(true);
                            break;
                        case CenteredEllipsisElide:
                            labelView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            labelView.setSingleLine(true);
                            break;
                        case WrapElide:
                            labelView.setSingleLine(false);
                            break;
                    }
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // Reports no items until UpdateModel has assigned the list.
            return m_Items == null ? 0 : m_Items.size();
        }

        interface OnItemClickedListener
        {
            void onClicked(int position);
        }

        public void setOnItemClicked(OnItemClickedListener listener)
        {
            m_Listener = listener;
        }

        private void setElideMode(CFxListView.ElideMode mode)
        {
            m_ElideMode = mode;
        }

        /**
         * The mode defaults to wrapping, so no shrinking or ellipsizing is tried until the mode is
         * changed.
         */
        private CFxListView.ElideMode m_ElideMode = CFxListView.ElideMode.WrapElide;
        /**
         * Holds the last nonzero label width seen by onBindViewHolder. It stays 0 until a label
         * has been laid out.
         */
        private int m_SubstituteWidth = 0;
        private OnItemClickedListener m_Listener = null;
        public ArrayList<String> m_Items = null;
        public ArrayList<Bitmap> m_Icons = null;
        public ArrayList<Integer> m_State = null;
        public ArrayList<Long> m_Color = null;
        ArrayList<Long> m_BackgroundColors;
        ArrayList<Boolean> m_BoldFonts;
        ArrayList<Integer> m_ColumnPixelWidths = null;

        public int m_columnCount = 0;
        /**
         * A value of -1 means no row is selected. SetSelectedRow writes this value and UpdateModel
         * resets it.
         */
        public AtomicInteger m_SelectedRow = new AtomicInteger(-1);

        Style m_Style;

        /**
         * These static sizes are shared by all adapters and stay 0 until the first view holder is
         * created.
         */
        static int s_ItemHeight;
        static int s_IconWidth;
        static int s_ItemMargin;
    }
    //endregion

    private AtomicLong m_iAddress = new AtomicLong(0);
    /**
     * The atomic fields are read by the click runnable posted to the message queue and by
     * Validate, not only by the thread that updates the model.
     */
    AtomicInteger m_RowCount = new AtomicInteger(0);
    AtomicInteger m_ColumnCount = new AtomicInteger(0);
    /**
     * A full update is requested by UpdateModel and consumed once by Validate, which then rebuilds
     * the grid spans.
     */
    AtomicBoolean m_FullUpdate = new AtomicBoolean(false);
    /**
     * Holds the flat indices that UpdateItems has collected since the last Validate. A null value
     * means no partial update is pending.
     */
    AtomicReference<ArrayList<Integer>> m_indicesToUpdate = new AtomicReference<>(null);
    AtomicBoolean m_Valid = new AtomicBoolean(false);
    float m_Weight = 0;
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    CFxLayoutItem m_Parent = null;
    CFxPreferableSizeHandler m_PreferableSize;
    TableViewAdapter m_Adapter;
    GridLayoutManager m_Layout;

    // Cache data
    ArrayList<String> m_OriginalItems;
    /**
     * These lists are the same objects the adapter reads, so changes made in UpdateItems reach the
     * adapter without copying.
     */
    ArrayList<Integer> m_OriginalState;
    ArrayList<Bitmap> m_OriginalIcons;
    ArrayList<Integer> m_ColumnWidths;
    ArrayList<Boolean> m_Bolds;
    ArrayList<Long> m_Bkgnds;
    Style m_Style;

    /**
     * These are computed once from 36dp and 200dp, and are used only for columns whose native
     * width is -1.
     */
    static int s_IconWidth;
    static int s_TextWidth;



    //region Native
    public native int getColumnCount(long iAddress);

    public native int getRowCount(long iAddress);

    public native String getItemDisplayRole(long iAddress, int row, int column);

    public native long getItemBackgroundColor(long iAddress, int row, int column);

    public native Bitmap getItemDecorationRole(long iAddress, int row, int column);

    public native int getColumnWidth(long iAddress, int column);

    public native int getItemFlags(long iAddress, int row, int column);

    public native boolean getItemFontRoleBold(long iAddress, int row, int column);

    public native void onItemClicked(long iAddress, int row, int column);
    //endregion

    public CFxTableView()
    {
        // The no-argument form uses the application context.
        this(CFxApplication.GetApplication());
    }

    public CFxTableView(Context context)
    {
        super(context);
        CreateStyle(context);
        m_PreferableSize = new CFxPreferableSizeHandler();
        m_Adapter = new TableViewAdapter();
        // The adapter shares this view's Style object, so the adapter's rows use the colors set by
        // CreateStyle.
        m_Adapter.m_Style = m_Style;
        m_Adapter.setOnItemClicked(new TableViewAdapter.OnItemClickedListener()
        {
            @Override
            public void onClicked(int position)
            {
                CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
                mq.PostMessage(mq.new CFxWorkingThreadUIAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The position is split into row and column inside the runnable, so the
                        // column count is read when the action runs. With 3 columns, position 7
                        // gives r = 2 and c = 7 - 3 * 2 = 1. With 0 columns, r and c both equal
                        // the position.
                        int r = position;
                        if(m_ColumnCount.get() > 0)
                        {
                            r = position / m_ColumnCount.get();
                        }
                        int c = position - m_ColumnCount.get() * r;
                        onItemClicked(m_iAddress.get(), r, c);
                    }
                }));
            }
        });
        setAdapter(m_Adapter);

        m_Layout = new GridLayoutManager(context, GridLayoutManager.DEFAULT_SPAN_COUNT);
        setHasFixedSize(false);
        setLayoutManager(m_Layout);

        // Both gradient stops use the same color, so the divider is a solid dark bar.
        GradientDrawable bottomBorder = new GradientDrawable(
                                                                GradientDrawable.Orientation.BOTTOM_TOP,
                                                                new int[] {
                                                                                  getResources().getColor(R.color.dark),
                                                                                  getResources().getColor(R.color.dark)
                                                                });
        // A vertical DividerItemDecoration spans the item's width on its own and uses the
        // drawable's intrinsic height, so this divider is 2 px thick.
        bottomBorder.setSize(ViewGroup.LayoutParams.MATCH_PARENT, 2);

        DividerItemDecoration decoration = new DividerItemDecoration(CFxApplication.GetApplication(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(bottomBorder);
        addItemDecoration(decoration);
    }

    private void CreateStyle(Context context)
    {
        m_Style = new Style();
        m_Style._backgroundColor = context.getColor(R.color.jango);
        m_Style._textColor = context.getColor(R.color.rey);
        m_Style._selectedBackgroundColor = context.getColor(R.color.obi);
    }

    /**
     * The stored address is passed to every native call. It has to be set before UpdateModel or
     * any click is handled.
     */
    public void SetThis(long iAddress)
    {
        m_iAddress.set(iAddress);
    }

    /**
     * Rebuilds all cached cell data from native code and stores it row-major, with each row's
     * columns in order. It clears the selection and any pending partial indices, then leaves the
     * redraw to Validate through the full-update flag.
     */
    public void UpdateModel()
    {
        m_FullUpdate.set(true);

        int columnCount = getColumnCount(m_iAddress.get());
        int rowCount = getRowCount(m_iAddress.get());

        m_Adapter.m_columnCount = columnCount;

        m_Adapter.m_SelectedRow.set(-1);
        m_indicesToUpdate.set(null);
        m_ColumnCount.set(columnCount);
        m_RowCount.set(rowCount);

        // Cashed data
        m_OriginalItems = new ArrayList<>();
        m_OriginalState = new ArrayList<>();
        m_OriginalIcons = new ArrayList<>();
        m_ColumnWidths = new ArrayList<>(columnCount);
        m_Bolds = new ArrayList<>();
        m_Bkgnds = new ArrayList<>();

        // These arrays record, for each column, whether any cell has an icon or text. Automatic
        // column widths are built from them.
        boolean bHasIcons[] = new boolean[columnCount];
        boolean bHasTexts[] = new boolean[columnCount];
        Arrays.fill(bHasIcons, false);
        Arrays.fill(bHasTexts, false);

        for(int i = 0; i < rowCount; i ++)
        {
            for(int j = 0; j < columnCount; j ++)
            {
                String item = getItemDisplayRole(m_iAddress.get(), i, j);
                Bitmap icon = getItemDecorationRole(m_iAddress.get(), i, j);
                Integer flag = getItemFlags(m_iAddress.get(), i, j);
                boolean bold = getItemFontRoleBold(m_iAddress.get(), i, j);
                Long backgroundColor = getItemBackgroundColor(m_iAddress.get(), i, j);

                m_OriginalItems.add(item);
                m_OriginalState.add(flag);
                m_OriginalIcons.add(icon);
                m_Bolds.add(bold);
                m_Bkgnds.add(backgroundColor);

                // Measure
                if(icon != null)
                {
                    bHasIcons[j] = true;
                }
                if(item != null)
                {
                    bHasTexts[j] = true;
                }
            }
        }

        DisplayMetrics displayMetrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();
        m_Adapter.m_Items = m_OriginalItems;
        m_Adapter.m_State = m_OriginalState;
        m_Adapter.m_Icons = m_OriginalIcons;
        m_Adapter.m_BackgroundColors = m_Bkgnds;
        m_Adapter.m_BoldFonts = m_Bolds;
        for(int j = 0; j < columnCount; j ++)
        {
            int dipWidth = getColumnWidth(m_iAddress.get(), j);
            int width = dipWidth;

            // A native width of -1 asks for an automatic width: 36dp if any cell in the column has
            // an icon, plus 200dp if any has text. At density 2.0, a column with both is 72 + 400
            // = 472 px. A column with neither still gets 1 px, so no column is zero.
            if(dipWidth == -1)
            {
                if(s_IconWidth == 0)
                {
                    s_IconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, displayMetrics);
                }

                if(s_TextWidth == 0)
                {
                    s_TextWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, displayMetrics);
                }

                int iw = bHasIcons[j] ? s_IconWidth : 0;
                int tw = bHasTexts[j] ? s_TextWidth : 0;
                width = Math.max(iw + tw, 1);
            }
            else
            {
                // Any other native width is taken as dp and converted to pixels.
                width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, displayMetrics);
            }

            m_ColumnWidths.add(width);
        }
        m_Adapter.m_ColumnPixelWidths = m_ColumnWidths;
        CFxLayoutData.InvalidateBranch(this);
    }

    /**
     * Bounds are inclusive. With 4 columns, refreshing row 1 across columns 0 to 3 records indices
     * 4 to 7. The lists must already have been filled by UpdateModel, because ArrayList.set throws
     * IndexOutOfBoundsException for an index past their size. Indices add up across calls until
     * Validate clears them, and repeats are kept.
     */
    public void UpdateItems(int rowStart, int columnStart, int rowEnd, int columnEnd)
    {
        if(m_indicesToUpdate.get() == null)
        {
            m_indicesToUpdate.set(new ArrayList<>());
        }
        ArrayList<Integer> indicesToUpdate = m_indicesToUpdate.get();

        for(int i = rowStart; i <= rowEnd; i ++)
        {
            for(int j = columnStart; j <= columnEnd; j ++)
            {
                int index = m_ColumnCount.get() * i + j;
                indicesToUpdate.add(index);

                String item = getItemDisplayRole(m_iAddress.get(), i, j);
                Bitmap icon = getItemDecorationRole(m_iAddress.get(), i, j);
                Integer flag = getItemFlags(m_iAddress.get(), i, j);
                boolean bold = getItemFontRoleBold(m_iAddress.get(), i, j);
                Long backgroundColor = getItemBackgroundColor(m_iAddress.get(), i, j);

                m_OriginalItems.set(index, item);
                m_OriginalState.set(index, flag);
                m_OriginalIcons.set(index, icon);
                m_Bolds.set(index, bold);
                m_Bkgnds.set(index, backgroundColor);
            }
        }

        m_indicesToUpdate.set(indicesToUpdate);
        CFxLayoutData.InvalidateBranch(this);
    }


    /**
     * The previous selected row and the newly selected row are both re-read, so their cells rebind
     * with the current data. A row outside 0 to rowCount - 1 refreshes only the previous row and
     * leaves m_SelectedRow unchanged.
     */
    public void SetSelectedRow(int selected)
    {
        int previous = m_Adapter.m_SelectedRow.get();
        int colCount = m_ColumnCount.get();

        if(previous != -1)
        {
            UpdateItems(previous, 0, previous, colCount - 1);
        }

        if(selected >= 0 && selected < m_RowCount.get())
        {
            UpdateItems(selected, 0, selected, colCount - 1);
            m_Adapter.m_SelectedRow.set(selected);
        }

        CFxLayoutData.InvalidateBranch(this);
    }

    /**
     * Turns pixel widths into grid span counts relative to the narrowest column, which gets 10
     * spans. Each width becomes floor(width * 10 / min), so [100, 250, 472] becomes [10, 25, 47].
     * An empty list gives an empty result, and a zero minimum makes floorDiv throw
     * ArithmeticException.
     */
    public ArrayList<Integer> calculateSpanValues(ArrayList<Integer> widths)
    {
        ArrayList<Integer> res = new ArrayList<Integer>();
        if(widths.size() > 0)
        {
            Integer min = Collections.min(widths);
            for(Integer val : widths)
            {
                int scale = Math.floorDiv(val * 10, min);
                res.add(new Integer(scale));
            }
        }

        return res;
    }

    /**
     * The size is handed to the handler in dp and read back through its pixel getters.
     */
    @Override
    public void SetPreferableSize(int dipWidth, int dipHeight)
    {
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

    @Override
    public boolean IsValid() {
        return m_Valid.get();
    }

    @Override
    public void Invalidate() {
        m_Valid.set(false);
    }

    @Override
    public void Validate() {

        // Visibility is applied on every call, even when the view is already valid.
        setVisibility(m_bVisibility.get() ? View.VISIBLE : View.GONE);

        if (!m_Valid.get()) {
            if(m_FullUpdate.get())
            {
                // The span count is the sum of all column spans, so each row of the grid fills one
                // full span row. With spans [10, 25, 47] the grid has 82 spans, and the lookup
                // returns the span of each position's column.
                ArrayList<Integer> spans = calculateSpanValues(m_ColumnWidths);
                if(spans.size() > 0)
                {
                    Integer sum = Integer.valueOf(0);
                    for (Integer val : spans)
                    {
                        sum += val;
                    }
                    m_Layout.setSpanCount(sum);
                    m_Layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {

                            int columnPosition = position;
                            if(m_ColumnCount.get() > 0)
                            {
                                columnPosition = position % m_ColumnCount.get();
                            }

                            return spans.get(columnPosition);
                        }
                    });
                }

                // After a full rebind, any per-index notifications would add nothing.
                m_Adapter.notifyDataSetChanged();
                m_FullUpdate.set(false);
            }
            else if(m_indicesToUpdate.get() != null)
            {
                ArrayList<Integer> indicesToUpdate = m_indicesToUpdate.get();
                for(Integer idx : indicesToUpdate)
                {
                    m_Adapter.notifyItemChanged(idx);
                }
            }
        }
        // Pending indices are dropped after either kind of update, and also when Validate runs
        // while the view is already valid.
        m_indicesToUpdate.set(null);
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
    public void SetVisible(boolean bVisible) {
        m_bVisibility.set(bVisible);
    }

    @Override
    public boolean IsVisible() {
        return m_bVisibility.get();
    }

    /**
     * Both directions report expanding, so the parent layout may give this view any spare space.
     */
    @Override
    public boolean IsWidthExpanding()
    {
        return true;
    }

    @Override
    public boolean IsHeightExpanding()
    {
        return true;
    }

    @Override
    public void SetParent(CFxLayoutItem parent)
    {
        m_Parent = parent;
    }

    @Override
    public CFxLayoutItem GetParent()
    {
        return m_Parent;
    }

    /**
     * Returns -1 whatever the contents, so the view reports no measured size of its own and relies
     * on the preferable size or the parent's sizing.
     */
    @Override
    public int GetCalculatedHeight()
    {
        return  -1;
    }

    @Override
    public int GetCalculatedWidth()
    {
        return  -1;
    }

    /**
     * A null result marks this view as a leaf with no layout children.
     */
    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        return null;
    }

    /**
     * Holds colors read from resources when the view is built. The adapter uses the text color for
     * each new row's label.
     */
    static class Style
    {
        public int _backgroundColor;
        public int _textColor;
        public int _selectedBackgroundColor;
    }
}
