/*
 * Shows one picture from a file path, with a title and an optional note under it. On first launch
 * the path, title and note come from the intent extras; on re-creation they come from the saved
 * state bundle, which onSaveInstanceState fills with the same three keys. The decoded bitmap is
 * kept in a field and recycled on back press or on destroy, after the view releases it. Destroying
 * the activity also resumes the application's message loop.
 */
package com.pelvaria.ares;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CFxPictureView extends CFxActivity
{

    private String m_Title;
    private String m_Description;
    private String m_FileName;
    private Bitmap m_Image = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_view);
        // Saved state is used ahead of the intent so that a re-created activity shows the same
        // picture. The key names must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            m_FileName = savedInstanceState.getString("image_path");
            m_Title = savedInstanceState.getString("title");
            m_Description = savedInstanceState.getString("desc");
        }

        else
        {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            m_FileName = extras.getString("image_path");
            m_Title = extras.getString("title");
            m_Description = extras.getString("desc");
        }

        ImageView v = (ImageView) findViewById(R.id.picture_view);
        // A new instance always starts with m_Image null, so the file is decoded each time the
        // activity is created. If decodeFile returns null, the view simply stays empty.
        if (m_Image == null)
        {
            m_Image = BitmapFactory.decodeFile(m_FileName);
        }
        v.setImageBitmap(m_Image);

        setTitle(m_Title);

        TextView tv = (TextView) findViewById(R.id.pictureNoteText);
        // An empty note hides the text view but keeps its space (INVISIBLE rather than GONE).
        // m_Description must be non-null at this point.
        if (m_Description.isEmpty())
            tv.setVisibility(View.INVISIBLE);
        else
        {
            tv.setText(m_Description);
            tv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("image_path", m_FileName);
        outState.putString("title", m_Title);
        outState.putString("desc", m_Description);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        CFxApplication theApp = CFxApplication.GetApplication();

        CFxMessageLoop l = theApp.GetMessageLoop();
        // The message loop is resumed on every destroy, including destroys that follow a back
        // press.
        l.Resume();

        // Detach the bitmap from the view before recycling it
        ImageView v = (ImageView) findViewById(R.id.picture_view);
        v.setImageBitmap(null);
        if (m_Image != null)
        {
            m_Image.recycle();
            m_Image = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Detach the bitmap from the view before recycling it
        ImageView v = (ImageView) findViewById(R.id.picture_view);
        v.setImageBitmap(null);

        // m_Image is set to null after recycling, so the null check in onDestroy stops the bitmap
        // from being recycled a second time.
        if (m_Image != null)
        {
            m_Image.recycle();
           m_Image = null;
        }
        finish();
    }

}
