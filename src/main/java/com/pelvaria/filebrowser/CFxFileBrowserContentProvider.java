/*
 * Abstract base for the sources of the file browser's items. Subclasses implement Populate and
 * CreateSubfolder. The base sorts paths into file types by extension, passes refresh-finished
 * events to one listener, and gives no-op or null defaults for the other hooks.
 */
package com.pelvaria.filebrowser;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

import java.io.File;
import java.util.List;

public abstract class CFxFileBrowserContentProvider
{
	private OnRefreshFinishedListener m_Listener;
	/**
	 * A pattern read from a string resource on the first lookup that needs it, then shared by all
	 * instances.
	 */
	private static String otherFormats;

	abstract List<CFxFileBrowserItem> Populate();

	public enum CFxFileType
	{
		Folder,
		Drawing,
		Image,
		Pdf,
		Other,
		Unsupported
	}

	private static final String drawingFormats = "(dwg|dwt|dxf)";
	private static final String imageFormats = "(bmp|gif|jfif|jpeg|jpg|png|tif|tiff)";
	private static final String pdfFormats = "(pdf)";

	public CFxFileType GetFileType( String path)
	{
		File file = new File( path);		
		// An existing directory is a Folder before any extension test, even when its name contains
		// a dot.
		if ( file.exists() && file.isDirectory())
			 return CFxFileType.Folder;
		// The greedy ".*\\." removes everything up to the last dot, e.g. "Plans/A.DWG" becomes
		// "dwg"; a path with no dot is kept whole and lowercased.
		String ext = path.replaceFirst( ".*\\.", "").toLowerCase();
		
		// matches() needs the whole extension to match, so "dwgx" is not a Drawing.
		if ( ext.matches( drawingFormats))
			return CFxFileType.Drawing;
		if ( ext.matches( imageFormats))
			return CFxFileType.Image;
		if ( ext.matches( pdfFormats))
			return CFxFileType.Pdf;

		if (otherFormats == null)
			otherFormats = CFxApplication.GetApplication().getResources().getString(R.string.additional_file_formats);
		// An empty resource string turns off the Other type, and such extensions become
		// Unsupported.
		if (otherFormats.length() > 0 && ext.matches( otherFormats))
			return CFxFileType.Other;

		return CFxFileType.Unsupported;
	}

	public interface OnRefreshFinishedListener
	{
		void onRefreshFinished();
	}

	public void SetOnRefreshFinishedListener( OnRefreshFinishedListener listener)
	{
		m_Listener = listener;
	}

	public void OnRefreshFinished()
	{
		if ( m_Listener != null)
			m_Listener.onRefreshFinished();
	}

	public void OnFileSaved( String fileName)
	{
		
	}

	public CFxFileBrowserItem GetBackButton()
	{
		return null;
	}

	public void FreeResources()
	{
		
	}
	
	public String GetLocalPath()
	{
		return null;
	}

	public interface OnSubfolderCreationDoneListener
	{
		void onResult( boolean success, String NewName);
	}

	public abstract void CreateSubfolder( String subPath, OnSubfolderCreationDoneListener listener);
}
