/*
 * Holds the document activity's PDF-edit flag and window title as LiveData, each created lazily by
 * its getter and updated by its setter.
 */
package com.pelvaria.ares;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CFxDocumentActivityViewModel extends ViewModel
{
    MutableLiveData<Boolean> m_EditPDFMode;
    MutableLiveData<String> m_WindowTitle;

    LiveData<Boolean> getEditPdfMode()
    {
        if (m_EditPDFMode == null)
        {
            m_EditPDFMode = new MutableLiveData<Boolean>();
        }
        return m_EditPDFMode;
    }

    LiveData<String> getWindowTitle()
    {
        if (m_WindowTitle == null)
        {
            m_WindowTitle = new MutableLiveData<String>();
        }
        return m_WindowTitle;
    }

    /**
     * getEditPdfMode must have run first, since only it creates the field; postValue allows calls
     * from any thread.
     */
    public void setPdfMode(Boolean bPDF)
    {
        m_EditPDFMode.postValue(bPDF);
    }

    public void setWindowTitle(String strTitle)
    {
        m_WindowTitle.postValue(strTitle);
    }
}
