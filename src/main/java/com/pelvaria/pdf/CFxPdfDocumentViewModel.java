/*
 * Keeps three values of the PDF screen as lazily created LiveData: the file name, the zero-based
 * current page index and the UI lock flag. Every setter uses postValue, so a new value reaches
 * observers and getValue only after the main thread runs the post.
 */
package com.pelvaria.pdf;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CFxPdfDocumentViewModel extends ViewModel
{
    private MutableLiveData<String> pdfContent;
    private MutableLiveData<Integer> currentPage;
    private MutableLiveData<Boolean> locked;

    public MutableLiveData<String> getPdfContent()
    {
        if (pdfContent == null)
        {
            pdfContent = new MutableLiveData<>();
        }
        return pdfContent;
    }

    public MutableLiveData<Integer> getCurrentPage()
    {
        if (currentPage == null)
        {
            currentPage = new MutableLiveData<>();
        }
        return currentPage;
    }

    public MutableLiveData<Boolean> getLocked()
    {
        if (locked == null)
        {
            locked = new MutableLiveData<>();
        }
        return locked;
    }

    /**
     * Returns the last delivered file name, so a name just passed to updatePdf is not seen until
     * the post has run.
     */
    public String GetFilename()
    {
        return getPdfContent().getValue();
    }

    public void updatePdf(String pdf)
    {
        getPdfContent().postValue(pdf);
    }

    public void updateCurrentPage(int page)
    {
        getCurrentPage().postValue(page);
    }

    /**
     * Adds one to the delivered page, for example index 2 posts 3; it does not check bounds, so
     * callers ask the page view's canGoNext first.
     */
    public void goNext()
    {
        getCurrentPage().postValue(getCurrentPage().getValue() + 1);
    }

    public void goPrev()
    {
        getCurrentPage().postValue(getCurrentPage().getValue() - 1);
    }

    public void updateLocked(boolean locked)
    {
        getLocked().postValue(locked);
    }
}
