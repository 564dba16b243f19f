/*
 * Dialog-style activity that draws a grid of colour cells into one bitmap and lets the user pick a
 * colour index from it. The type extra chooses the layout (0: 11 columns by 24 rows, 1: one row of
 * 9, 2: one row of 7). The color extra is the index selected at start. onTouch records where the
 * finger lifted, and the click the view then raises maps that point to a cell and an index, moves
 * the selection and toasts the index's RGB values. The OK button passes the current index to
 * CFxColorPickerColorField.SetResult; both buttons then call OnFinish and close.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.view.MotionEventCompat;

import com.pelvaria.ares.CFxActivity;
import com.pelvaria.ares.R;

import java.util.Arrays;
import java.util.List;

public class CFxPickerColors extends CFxActivity implements View.OnClickListener, View.OnTouchListener
{
    private Context           m_Context      = this;
    private Bitmap            m_Bitmap;
    private int               m_Type;
    /**
     * Release point of the last ACTION_UP in the image view's coordinates; onClick reads it to
     * find the cell.
     */
    private float             m_iClickX      = 0;
    private float             m_iClickY      = 0;
    /**
     * Selected colour index: seeded from the color extra, changed by grid clicks, and handed back
     * only when OK is pressed.
     */
    private int               m_iCurrentIndex = 1;
    private int               m_iCellSize    = 0;
    private int               m_iBorderSize  = 0;
    private CFxGridColorView  m_ImageView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // dialog window flags
        setFinishOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // get call data
        Bundle data = getIntent().getExtras();
        // getExtras must not be null; a missing key reads as 0, which for type means the 11-column
        // grid.
        m_Type = data.getInt("type");
        m_iCurrentIndex = data.getInt("color");
        
        int iScreenWidth = getResources().getDisplayMetrics().widthPixels;
        
        int iRows, iColumns;
        
        // determine cell and grid size
        m_iCellSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        m_iBorderSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        
        switch(this.m_Type)
        {
            case 0:
                iColumns = 11;
                break;
                
            case 1:
                iColumns = 9;
                break;
                
            case 2:
                iColumns = 7;
                break;
                
            default:
                iColumns = 0;
        }
        
        // check for maximum cell size to fit in the screen width
        int iMaxCellSize = (iScreenWidth - (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()) - m_iBorderSize * (iColumns + 1)) / iColumns;
        // The cap only shrinks; grids that fit keep the 40 dp cell.
        if(m_iCellSize > iMaxCellSize)
        {
            m_iCellSize = iMaxCellSize;
        }
        
        int iWidth, iHeight;
        switch(this.m_Type)
        {
            case 0:
                iRows = 24;
                iColumns = 11;
                
                // n cells need n + 1 borders, one before each cell and one after the last. With 81
                // px cells and 7 px borders, type 0 is 81*11 + 7*12 = 975 wide and 81*24 + 7*25 =
                // 2119 high.
                iWidth = (m_iCellSize * iColumns) + (m_iBorderSize * (iColumns + 1));
                iHeight = (m_iCellSize * iRows) + (m_iBorderSize * (iRows + 1));
                
                break;
                
            case 1:
                iRows = 1;
                iColumns = 9;
                
                iWidth = (m_iCellSize * iColumns) + (m_iBorderSize * (iColumns + 1));
                iHeight = (m_iCellSize * iRows) + (m_iBorderSize * (iRows + 1));
                
                break;
                
            case 2:
                iRows = 1;
                iColumns = 7;
                
                iWidth = (m_iCellSize * iColumns) + (m_iBorderSize * (iColumns + 1));
                iHeight = (m_iCellSize * iRows) + (m_iBorderSize * (iRows + 1));
                
                break;
                
            default:
                iRows = 0;
                iColumns = 0;
                iWidth = 0;
                iHeight = 0;
        }
        
        // set content view
        setContentView(R.layout.colorpicker_grid);
        
        // set imageview
        m_ImageView = (CFxGridColorView)findViewById(R.id.color_picker_image);
        m_ImageView.setLayoutParams(new LinearLayout.LayoutParams(iWidth, iHeight));
        // Giving the view the same cell and border sizes lines its selection marks up with the
        // cells drawn here.
        m_ImageView.Init(m_iCellSize, m_iBorderSize);
        
        // create bitmap
        m_Bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
        
        // set paint
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        
        // set canvas
        Canvas canvas = new Canvas(m_Bitmap);
        // The white fill stays visible in the border strips between cells.
        canvas.drawColor(Color.WHITE);
        
        // draw fill for cells
        for(int column = 0; column < iColumns; ++column)
        {
            for(int row = 0; row < iRows; ++row)
            {
                // A cell's left edge is column*cell + (column+1)*border; with 81 and 7, column 2
                // spans 183 to 264. Corners are rounded by 5 px.
                RectF rc = new RectF((column * m_iCellSize) + ((column + 1) * m_iBorderSize), (row * m_iCellSize) + ((row + 1) * m_iBorderSize), (column * m_iCellSize) + ((column + 1) * m_iBorderSize)
                        + m_iCellSize, (row * m_iCellSize) + ((row + 1) * m_iBorderSize) + m_iCellSize);
                
                // Also places the initial selection, so this drawing loop must run after Init.
                SetBrushColor(column, row, paint);
                
                canvas.drawRoundRect(rc, 5, 5, paint);
            }
        }
        
        // set bitmap
        m_ImageView.setImageBitmap(m_Bitmap);
        
        // button event handler
        findViewById(R.id.id_dlg_btn_ok).setOnClickListener(this);
        findViewById(R.id.id_dlg_dtn_cancel).setOnClickListener(this);
        findViewById(R.id.id_dlg_btn_help).setVisibility(View.GONE);
        
        // on click event
        m_ImageView.setOnClickListener(this);
        
        m_ImageView.setOnTouchListener(this);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Maps a cell to a palette index, sets the paint to that index's colour, and selects the cell
     * when the index equals the current one.
     */
    private void SetBrushColor(int column, int row, Paint paint)
    {
        int index = 1;
        
        switch(this.m_Type)
        {
            case 0:
                // Type 0 mirrors around the white column 5: right-hand columns get even offsets
                // and left-hand ones odd, and each row adds 10. Row 0 gives 12 for column 7, 11
                // for column 4 and 19 for column 0.
                if(column > 5)
                {
                    index = (2 * (column - 6)) + ((row + 1) * 10);
                    
                    paint.setColor(CFxColorPickerColorField.GetTrueColor(index));
                }
                else if(column == 5)
                {
                    paint.setColor(Color.WHITE);
                    // Every row of the centre column is white and carries index 1.
                    index = 1;
                }
                else
                {
                    index = (2 * (5 - column)) - 1 + ((row + 1) * 10);
                    
                    paint.setColor(CFxColorPickerColorField.GetTrueColor(index));
                }
                break;
                
            case 1:
                index = column + 1;
                paint.setColor(CFxColorPickerColorField.GetTrueColor(index));
                break;
                
            case 2:
                // Type 2 covers indices 250 to 256.
                index = column + 250;
                paint.setColor(CFxColorPickerColorField.GetTrueColor(index));
                break;
        }
        
        if(index == this.m_iCurrentIndex)
        {
            m_ImageView.Select(column, row);
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // button handling
        if(v instanceof ImageButton)
        {
            if(v.getId() == R.id.id_dlg_btn_ok)
            {
                CFxColorPickerColorField.SetResult(m_iCurrentIndex);
            }
            
            CFxColorPickerColorField.OnFinish();
            finish();
        }
        else
        {
            // Each step is one cell plus one border, so with 81 and 7 a release at x = 200 falls
            // in column 2; a release on the border before a cell counts as that cell.
            int column = (int)Math.floor(m_iClickX / (m_iCellSize + m_iBorderSize));
            int row = (int)Math.floor(m_iClickY / (m_iCellSize + m_iBorderSize));
            
            switch(this.m_Type)
            {
                case 0:
                    // set maximum
                    if(column > 10)
                    {
                        column = 10;
                    }
                    if(row > 23)
                    {
                        row = 23;
                    }
                    
                    // These formulas give the same indices as SetBrushColor: column 7, row 0 gives
                    // 2*6 + 0 = 12, as drawn there.
                    if(column < 5)
                    {
                        m_iCurrentIndex = (2 * (5 - column)) + 10 - 1 + (row * 10);
                    }
                    else if(column > 5)
                    {
                        m_iCurrentIndex = (2 * (column - 1)) + (row * 10);
                    }
                    else
                    {
                        // The white centre column neither changes the selection nor shows a toast.
                        return;
                    }
                    break;
                    
                case 1:
                    if(column > 8)
                    {
                        column = 8;
                    }
                    
                    m_iCurrentIndex = column + 1;
                    // Single-row grids always select row 0.
                    row = 0;
                    break;
                    
                case 2:
                    if(column > 6)
                    {
                        column = 6;
                    }
                    
                    m_iCurrentIndex = column + 250;
                    row = 0;
                    break;
            }
            
            m_ImageView.Select(column, row);
            
            String sToastText = GetDescriptionString(m_iCurrentIndex);
            
            Toast toast = Toast.makeText(getApplicationContext(), sToastText, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        int action = MotionEventCompat.getActionMasked(event);
        int index = MotionEventCompat.getActionIndex(event);
        
        if(action == MotionEvent.ACTION_UP)
        {
            // Stored only on release; the click this touch produces is raised inside onTouchEvent
            // below, so onClick sees these values.
            m_iClickX = MotionEventCompat.getX(event, index);
            m_iClickY = MotionEventCompat.getY(event, index);
        }
        
        // Passing the event on keeps the view's own click handling, which raises onClick.
        return view.onTouchEvent(event);
    }
    
    private String GetDescriptionString(int iIndex)
    {
        int iTrueColor = CFxColorPickerColorField.GetTrueColor(iIndex);
        
        // The resource text is the format prefix, so any placeholders in it take arguments ahead
        // of the colour values. Red, green and blue are bytes 2, 1 and 0 of the colour, so
        // 0x336699 gives 51, 102, 153.
        String sTrueColor = String
                .format(getResources().getString(R.string.index_color) + ": %d, %d, %d", iIndex, (iTrueColor >> 16) & 0xFF, (iTrueColor >> 8) & 0xFF, iTrueColor & 0xFF);
        
        // Only index 256 is trimmed, and text that does not split into exactly two lines is
        // returned whole.
        if(iIndex == 256)
        {
            // keep only the second line of a two-line description
            String[] sArray = sTrueColor.split("\n");
            
            List<String> arrColor = Arrays.asList(sArray);
            if(arrColor.size() == 2)
            {
                sTrueColor = arrColor.get(1);
            }
        }
        
        return sTrueColor;
    }
}
