/*
 * Lets the user supply an image to the active document by taking a photo or picking one from the
 * gallery, while the calling thread waits in nested message loops. getImageName shows a choice
 * dialog and suspends; the dialog sets the task and calls resumeCommandProcessing. For a shot or a
 * pick it starts another loop, launches the activity and waits again. SelectImageSize can scale,
 * rotate and recompress a picture, optionally after a size dialog. WriteToFile and setFileName
 * store the result and resume the waiting caller. The task, m_filename, m_isCloudFile and the
 * static loop counter are shared between these steps, and each started loop needs exactly one
 * resume.
 */
package com.pelvaria.ares;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.pelvaria.filebrowser.CFxFileBrowserItem;
import com.pelvaria.swig.CFxPreferencesTouch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CFxImageChooser
{
	/**
	 * Inclusive bounds checked by setTask; they span INITIAL through CANCEL.
	 */
	private static final int MIN_TASK = 0;
	private static final int MAX_TASK = 3;

	/**
	 * INITIAL means no choice yet; the choice dialog sets one of the others, and getImageName and
	 * WriteToFile branch on the value.
	 */
	public static final int INITIAL = 0;
	public static final int TAKE_SHOT = 1;
	public static final int CHOOSE_IMAGE = 2;
	public static final int CANCEL = 3;

	/**
	 * Passed to startActivityForResult so a result can be matched to the camera or to the gallery
	 * pick.
	 */
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 13200;
	public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 13201;

	/**
	 * Selectors for getOutputMediaFile; any other value yields a null file.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	private static final String LOG_TAG = "CFxImageChooser";

	public static final boolean DEBUG = false;

	/**
	 * Static, so the Uri from the latest takeShot call is not tied to one chooser instance.
	 */
	private static Uri fileUri; // file url to store image/video
	/**
	 * Path of the chosen or captured image; set by getOutputMediaFile, setFileName and
	 * moveFileToCloudCache, read by getImageName and then cleared by reset.
	 */
	private String m_filename;
	/**
	 * When true, photos are captured into the external cache directory and WriteToFile moves them
	 * next to the initial document path afterwards.
	 */
	private boolean m_isCloudFile = false;

	private int task = INITIAL;

	/**
	 * Out-of-range values leave the current task unchanged instead of throwing.
	 */
	public void setTask(int arg)
	{
		if(arg >= MIN_TASK && arg <= MAX_TASK)
		{
			task = arg;
		}
	}

	/**
	 * Sets an empty string rather than null, so getFileName after a reset yields "".
	 */
	public void reset()
	{
		m_filename = "";
	}

	public int getTask()
	{
		return task;
	}

	/**
	 * Number of nested message loops started by getImageName and not yet exited; each
	 * resumeCommandProcessing call that finds one exits it and decrements this count.
	 */
	private static int m_looping = 0;
	/**
	 * Replaced on every resume that exits a loop; read only when a resume finds no loop left.
	 */
	private static StackTraceSaver m_stacktrace = null;

	public static class StackTraceSaver
	{
		private Throwable m_snapshot = null;

		public void print(final String message)
		{
		}
	}

	/**
	 * Releases the thread suspended in getImageName by exiting the current message loop. With no
	 * loop counted it only reports through the saver and changes no state.
	 */
	public static void resumeCommandProcessing()
	{
		if(m_looping <= 0)
		{
			m_stacktrace.print("not looping anymore");
			new StackTraceSaver().print("new call stack:");
		}
		else
		{
			CFxApplication.GetApplication().GetMessageLoop().Exit();
			--m_looping;
			m_stacktrace = new StackTraceSaver();
			Log.d(LOG_TAG, "command processing resumed, looping=" + m_looping);
		}
	}

	/**
	 * From API 24 on, the camera app needs a content Uri, so the file is exposed through
	 * FileProvider under the application package name followed by ".fileprovider"; older versions
	 * get a plain file Uri.
	 */
	private Uri getOutputMediaFileUri(int type)
	{

		final File outputMediaFile = getOutputMediaFile(type);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			Context ctx = CFxApplication.GetApplication().GetActiveDocument();
			return FileProvider.getUriForFile(ctx,ctx.getApplicationContext().getPackageName()+".fileprovider",outputMediaFile);
		}
		else
			return Uri.fromFile(outputMediaFile);

	}

	/**
	 * Formats the current local time with dashes in the date, an underscore separator and colons
	 * in the time.
	 */
	public static String getTimeStamp()

	{

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

		return sdf.format(new Date());

	}

	/**
	 * Creates a file for saving an image or video
	 */

	private File getOutputMediaFile(int type)
	{
		// The regex removes everything after the last slash, so /x/y/doc.ext becomes /x/y/ and the
		// photo lands beside the document; cloud files use the external cache directory instead.
		String cloud_dir_path = isCloudFile() ? CFxApplication.GetApplication().getExternalCacheDir().getAbsolutePath() : CFxJNIEntryPoint.GetInitialDirPath(0).replaceFirst("[^/]*$", "");

		File mediaStorageDir = new File(cloud_dir_path);

		// Create the storage directory if it does not exist

		if(!mediaStorageDir.exists())
		{
			// On failure null is returned and m_filename is left as it was.
			if(!mediaStorageDir.mkdirs())
			{
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Names have one-second resolution, so two captures within the same second share a name.
		File mediaFile;
		if(type == MEDIA_TYPE_IMAGE)
		{
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		}
		else if(type == MEDIA_TYPE_VIDEO)
		{
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		}
		else
		{
			return null;
		}

		try
		{
			// Recorded as a side effect, so the camera target becomes the path getImageName later
			// returns; on IOException m_filename keeps its previous value.
			m_filename = mediaFile.getCanonicalPath();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return mediaFile;
	}

	public void takeShot()
	{
		// create Intent to take a picture and return control to the calling application

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The same Uri goes to the camera as EXTRA_OUTPUT, so the full-size image is written to
		// this file instead of coming back as a thumbnail.
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image

		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// Grants the camera app write access to the FileProvider content Uri; the plain file
			// Uri on older versions needs no grant.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}

		CFxApplication.GetApplication().GetActiveDocument().startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Opens a picker over the external image collection, wrapped in a system chooser; the result
	 * arrives under SELECT_IMAGE_ACTIVITY_REQUEST_CODE.
	 */
	public static void getFromGallery()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		CFxApplication.GetApplication().GetActiveDocument().startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Blocks the calling thread until an image name is available. It starts a loop, shows the
	 * choice dialog on the UI thread and suspends. For a shot or a pick it starts a second loop,
	 * launches the activity and suspends again until something resumes it. It then returns
	 * m_filename and clears it.
	 */
	public static String getImageName()
	{
		CFxMessageLoop currentLoop = CFxApplication.GetApplication().GetMessageLoop();
		CFxMessageLoop m_textLoop = new CFxMessageLoop();
		// Counted before Start so a resume from the dialog finds a loop to exit.
		++m_looping;
		m_textLoop.Start();

		// The chooser belongs to the active document, so its task and m_filename are the state
		// that WriteToFile and setFileName later use.
		final CFxImageChooser chooser = CFxApplication.GetApplication().GetActiveDocument().getImageChooser();

		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Resources res = CFxApplication.GetApplication().GetBrowser().getResources();
				String[] imgChooserActionList = res.getStringArray(R.array.image_chooser_options);

				AlertDialog.Builder builder = new AlertDialog.Builder(CFxApplication.GetApplication().GetActiveDocument());

				builder.setTitle(R.string.image_chooser_title);

				builder.setItems(imgChooserActionList, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Indices follow the image_chooser_options array: 0 camera, 1 gallery, 2
						// cancel.
						if(which == 0) // take shot
						{
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								final CFxDocumentActivity ctx = CFxApplication.GetApplication().GetActiveDocument();
								if(ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
								{
									// When permission is missing only the request is made; the
									// task stays unchanged and this handler does not resume the
									// loop.
									ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.CAMERA}, 1);
								}
								else
								{
									chooser.setTask(CFxImageChooser.TAKE_SHOT);
									resumeCommandProcessing();
								}
							}
							else
							{
								chooser.setTask(CFxImageChooser.TAKE_SHOT);
								resumeCommandProcessing();
							}
						}
						else if(which == 1) // choose from gallery
						{
							final CFxDocumentActivity ctx = CFxApplication.GetApplication().GetActiveDocument();
							// Read-storage permission is checked on every API level, unlike the
							// camera branch, which checks only from API 23 on.
							if(ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							{
								ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
							}
							else
							{
								chooser.setTask(CFxImageChooser.CHOOSE_IMAGE);
								resumeCommandProcessing();
							}
						}
						else if(which == 2) // cancel
						{
							chooser.setTask(CFxImageChooser.CANCEL);
							resumeCommandProcessing();
						}
						dialog.dismiss();
					}
				});
				// Touching outside cannot dismiss it, so the only exits are the three items and
				// the back key handled below.
				builder.setCancelable(false);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
					{
						// Acts only on the release of an uncanceled back press, so one press
						// resumes once rather than for both its down and up events.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
						{

							chooser.setTask(CFxImageChooser.CANCEL);
							arg0.dismiss();
							resumeCommandProcessing();

							return true;
						}
						return false;
					}
				});
				AlertDialog actionDlg = builder.create();

				actionDlg.show();
			}
		});

		// Waits here until a dialog handler calls resumeCommandProcessing.
		currentLoop.Suspend();

		switch(chooser.getTask())
		{
			case CANCEL:
				// Returns without resetting the task, so the chooser keeps CANCEL until the next
				// dialog choice.
				return "";
			case TAKE_SHOT:
				// A fresh loop per activity gives the second Suspend below a loop to be released
				// once the image is processed.
				CFxMessageLoop m_textLoop1 = new CFxMessageLoop();
				++m_looping;
				m_textLoop1.Start();
				chooser.takeShot();
				break;
			case CHOOSE_IMAGE:
				CFxMessageLoop m_textLoop2 = new CFxMessageLoop();
				++m_looping;
				m_textLoop2.Start();
				getFromGallery();
				break;
			default:
				break;
		}

		// Waits until the image has been stored and resumeCommandProcessing is called again, for
		// example from WriteToFile or setFileName.
		currentLoop.Suspend();

		chooser.setTask(CFxImageChooser.INITIAL);

		// Read before reset, which empties m_filename for the next call.
		String ret = chooser.getFileName();
		chooser.reset();

		return ret;
	}

	public void setCloudFile(boolean isCloudFile)
	{
		m_isCloudFile = isCloudFile;
	}

	public boolean isCloudFile()
	{
		return m_isCloudFile;
	}

	/**
	 * Copies a picked image into the folder of the initial document path, records the resulting
	 * path and resumes the waiting loop. A null or empty name is stored as is and resumes at once.
	 */
	public void setFileName(String name)
	{
		if(name == null || name.isEmpty())
		{
			this.m_filename = name;
			resumeCommandProcessing();
			return;
		}
		// The greedy match strips through the last slash: /cache/pic.jpg gives pic.jpg.
		String photoName = name.replaceFirst(".*/", "");
		String dirPath = CFxJNIEntryPoint.GetInitialDirPath(0);
		// Keeps the initial path through its last separator and appends the photo name, e.g.
		// /docs/a.pdf with pic.jpg gives /docs/pic.jpg.
		dirPath = dirPath.substring(0, dirPath.lastIndexOf(File.separator) + 1) + photoName;
		File file = new File(dirPath);
		// The parent is found by cutting the file name off the absolute path, leaving a trailing
		// separator.
		File dirs = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length()));
		if(!dirs.exists())
		{
			dirs.mkdirs();
		}
		// A failed copy returns the source path, so m_filename then points at the uncopied
		// original.
		this.m_filename = copyFileAddNumberIfExists(name, dirPath);
		// The resume comes before the cleanup, so the waiting thread may already read m_filename
		// while the temporary source is deleted.
		resumeCommandProcessing();

		File sourceFile = new File(name);
		String sourceParentDir = CFxApplication.GetApplication().getCacheDir().getAbsolutePath();
		// Deletes only a source inside the app cache directory, and only when the copy produced a
		// new path; a failed copy returns name itself, so the source is kept.
		if(!name.equals(this.m_filename) && sourceFile.getAbsolutePath().startsWith(sourceParentDir))
		{
			sourceFile.delete();
		}
	}

	/**
	 * Copies the bytes and tags the destination with the extended attribute offlineModified=true.
	 * Returns false on any exception, and also when closing the output fails, because the buffered
	 * stream flushes its last bytes on close.
	 */
	private boolean copy(File source, File destination)
	{
		boolean bRet = true;
		File dest = destination;
		InputStream in = null;
		OutputStream os = null;
		try
		{
			byte[] buf = new byte[1024];
			int len;
			long totalLen = 0;
			dest.createNewFile();
			in = new BufferedInputStream(new FileInputStream(source));
			os = new BufferedOutputStream(new FileOutputStream(dest));
			CFxFileAttributes.getInstance().setxattr(dest.getAbsolutePath(), "offlineModified", "true");
			// read returns -1 at end of stream; with a non-empty buffer it does not return 0.
			while((len = in.read(buf)) >= 0)
			{
				os.write(buf, 0, len);
				totalLen += len;
			}
			Log.d(LOG_TAG, "file copied, " + totalLen + " bytes");
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Cannot copy image file \"" + source.getName() + "\" to \"" + destination.getName() + "\"", e);
			bRet = false;
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(Exception e)
				{
					Log.e(LOG_TAG, "copy: Cannot close input file", e);
				}
			}
			if(os != null)
			{
				try
				{
					os.close();
				}
				catch(Exception e)
				{
					Log.e(LOG_TAG, "copy: Cannot close output file", e);
					bRet = false;
				}
			}
		}
		// The media scanner broadcast is sent whether or not the copy succeeded.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri fileUri = Uri.fromFile(dest);
		mediaScanIntent.setData(fileUri);
		CFxApplication.GetApplication().GetActiveDocument().sendBroadcast(mediaScanIntent);
		return bRet;
	}

	/**
	 * copies specified file to destination path adding a number to name if destination file already exists
	 * @param source source file path
	 * @param destination destination file path
	 * @return result path
	 */
	private String copyFileAddNumberIfExists(String source, String destination)
	{
		// Example: if /d/photo-2.jpg exists, the base becomes /d/photo.jpg and the attempts run
		// /d/photo-1.jpg, /d/photo-2.jpg and so on until a free name is found.
		String result = destination;
		File srcFile = new File(source);
		File dstFile = new File(result);
		if(dstFile.exists())
		{
			// numbers are always appended to the name without an existing number suffix
			String baseName = result;
			// The character before the dash must not be a slash, so a bare name such as -3.jpg
			// keeps its number.
			if(result.matches(".*[^/]-\\d+\\.[^./]+$"))
			{
				baseName = result.replaceFirst("-\\d+(\\.[^./]+)$", "$1");
			}
			int attemptNumber = 1;
			while(dstFile.exists())
			{
				// The first possible match starts at the last dot, so the number is inserted
				// before the extension, which $1 and $2 put back.
				result = baseName.replaceFirst("(\\.)?([^./]*)$", String.format(Locale.US, "-%d$1$2", attemptNumber));
				dstFile = new File(result);
				++attemptNumber;
			}
		}
		// On failure the partial destination is removed and the source path returned, which
		// setFileName compares against to detect it.
		if(!copy(srcFile, dstFile))
		{
			dstFile.delete();
			return source;
		}
		return result;
	}

	public String getFileName()
	{
		return this.m_filename;
	}

	/**
	 * Copies the current file into the folder of the initial document path under its last path
	 * segment. On success the source is deleted and m_filename follows the copy; on failure the
	 * partial copy is deleted and m_filename is unchanged.
	 */
	void moveFileToCloudCache()
	{
		String localPath = CFxJNIEntryPoint.GetInitialDirPath(0).replaceFirst("[^/]*$", "");
		File dir = new File(localPath);
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		String[] fileNameTokens = m_filename.split("/");
		String destFileName = localPath + fileNameTokens[fileNameTokens.length - 1];
		File src = new File(m_filename);
		File dst = new File(destFileName);
		if(copy(src, dst))
		{
			src.delete();
			m_filename = destFileName;
		}
		else
		{
			dst.delete();
		}
	}

	/**
	 * Integer division by zero throws ArithmeticException at run time, so nothing is logged and
	 * the method never returns normally.
	 */
	public static void getCrash()
	{
		Log.d("100/0=",Integer.toString(100/0));
		return;
	}

	/**
	 * Maps the EXIF orientation to clockwise degrees 0, 90, 180 or 270; mirrored and unrecognised
	 * orientations give 0. A null or empty path returns 1, not 0.
	 */
	public int GetRotationAngle(String pathName)
	{
		int rotationAngle = 1;
		if(pathName == null || pathName.isEmpty())
		{
			return rotationAngle;
		}
		ExifInterface ei = null;
		try
		{
			// An unreadable file leaves ei null, so the orientation stays normal and the result is
			// 0.
			ei = new ExifInterface(pathName);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try
		{
			if(ei != null)
			{
				String attribute = ei.getAttribute(android.media.ExifInterface.TAG_ORIENTATION);
				if(attribute != null)
				{
					orientation = Integer.parseInt(attribute);
				}
			}
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}

		rotationAngle = 0;
		if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
		{
			rotationAngle = 90;
		}
		if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
		{
			rotationAngle = 180;
		}
		if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
		{
			rotationAngle = 270;
		}
		return rotationAngle;
	}

	/**
	 * Applies mat while copying the bitmap with filtering, then encodes it; quality in 0..1
	 * becomes 0..100, e.g. 0.85 gives 85. PNG is lossless, so quality only changes JPEG output.
	 */
	ByteArrayOutputStream GetBitmapByteArray(Bitmap bitmap, Matrix mat, Bitmap.CompressFormat format, float quality)
	{
		Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
		ByteArrayOutputStream bs = null;
		try
		{
			bs = new ByteArrayOutputStream();
			bmp.compress(format, Math.round(quality * 100), bs);
			// Closing a ByteArrayOutputStream has no effect; size() and writeTo still work
			// afterwards.
			bs.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return bs;
	}

	/**
	 * Doubles the sample size while half the current decoded width is still at least reqWidth.
	 * Example: width 4000 and reqWidth 1000 go 1 to 2 (2000), 2 to 4 (1000), then stop since 500 <
	 * 1000, decoding 1000 pixels wide. A reqWidth below 1, such as -1, gives 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth)
	{
		final int width = options.outWidth;
		int inSampleSize = 1;

		if(reqWidth >= 1)
		{
			while(width / inSampleSize / 2 >= reqWidth)
			{
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Prepares the image at picturePath for storage: decodes it subsampled, scales it to the
	 * preferred width, applies the EXIF rotation and re-encodes it, then passes the bytes to
	 * WriteToFile directly or after a size dialog. Decode failures resume the waiting loop here.
	 */
	public void SelectImageSize(final String picturePath)
	{
		final CFxApplication app = CFxApplication.GetApplication();
		final CFxPreferencesTouch touchPrefs = app.GetPreferences().Touch();
		int imgResolution = touchPrefs.GetImageResolution();
		final ByteArrayOutputStream osOriginal;
		final Bitmap srcBitmap;
		try
		{
			// Decode bounds only
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the dimensions, so the sample size is known before pixels
			// are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picturePath, options);
			options.inSampleSize = calculateInSampleSize(options, imgResolution);
			options.inJustDecodeBounds = false;
			// RGB_565 takes two bytes per pixel instead of four, halving the bitmap's memory;
			// dithering softens the reduced colour depth.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;

			srcBitmap = BitmapFactory.decodeFile(picturePath, options);
		}
		catch (OutOfMemoryError e)
		{
			// The toast has to be shown on the UI thread, and the loop is resumed from there after
			// it is queued.
			final CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
			doc.runOnUiThread(new Runnable()
			{
				public void run() {
					Toast.makeText(doc, R.string.imagechooser_not_enough_memory, Toast.LENGTH_LONG).show();
					resumeCommandProcessing();
				}
			});
			return;
		}
		catch (Exception e)
		{
			Log.w(LOG_TAG, "unexpected exception", e);
			resumeCommandProcessing();
			return;
		}
		if(srcBitmap == null)
		{
			resumeCommandProcessing();
			return;
		}

		float aspectRatio = ((float)srcBitmap.getWidth()) / srcBitmap.getHeight();
		Matrix mat = new Matrix();

		if(imgResolution != -1)
		{
			// Scales the width to imgResolution and keeps the aspect ratio: a 1000x750 bitmap with
			// imgResolution 800 gets height round(600) and factors 0.8 and 0.8. A value of -1
			// leaves the size unchanged.
			mat.postScale((float)(imgResolution) / srcBitmap.getWidth(), (float)(Math.round(imgResolution / aspectRatio)) / srcBitmap.getHeight());
		}

		// Removes everything through the last dot; a path with no dot stays whole and then fails
		// the png/jpg/jpeg test.
		String extension = picturePath.replaceFirst(".*\\.","").toLowerCase();

		int rotationAngle = GetRotationAngle(picturePath);

		if(rotationAngle > 0)
		{
			mat.postRotate(rotationAngle);
		}

		// Raw file bytes are kept when the format cannot be re-encoded or when no scaling or
		// rotation applies, which avoids a lossy round trip; other formats are stored as is and
		// skip the size dialog.
		if(!extension.matches("(png|jpg|jpeg)") || mat.isIdentity())
		{
			osOriginal = new ByteArrayOutputStream();
			WriteToOutputStream(picturePath, osOriginal);
			if(!extension.matches("(png|jpg|jpeg)"))
			{
				WriteToFile(picturePath, osOriginal);
				return;
			}
		}
		else
		{
			Bitmap.CompressFormat format = extension.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			osOriginal = GetBitmapByteArray(srcBitmap, mat, format, 1.0f);
		}

		// Without manual size selection the full-quality result is stored directly.
		if(!touchPrefs.GetSelectImageFileSizeManually())
		{
			WriteToFile(picturePath, osOriginal);
			return;
		}

		final Matrix fmat = mat;

		final CFxDocumentActivity doc =  CFxApplication.GetApplication().GetActiveDocument();
		doc.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A one-element array lets the click handler pass the chosen index to the dismiss
				// listener, since captured locals must be final.
				final int iClickedItem[] = new int[]{5}; // index of the clicked item, cancel by default
				Resources res = app.getResources();
				String[] imgSizesList = res.getStringArray(R.array.image_chooser_size_options);

				long imageSize = 0;
				ByteArrayOutputStream bmpSize;

				// low
				bmpSize = GetBitmapByteArray(srcBitmap, fmat, Bitmap.CompressFormat.JPEG, 0.46f);
				// Each label is a format string from image_chooser_size_options filled with the
				// size of a real JPEG encoding at that quality, so the chosen compression is
				// encoded once for the label and again on selection.
				imgSizesList[0] = String.format(imgSizesList[0], CFxFileBrowserItem.GetFileSize(bmpSize.size()));

				// medium
				bmpSize = GetBitmapByteArray(srcBitmap, fmat, Bitmap.CompressFormat.JPEG, 0.85f);
				imgSizesList[1] = String.format(imgSizesList[1], CFxFileBrowserItem.GetFileSize(bmpSize.size()));

				// high
				bmpSize = GetBitmapByteArray(srcBitmap, fmat, Bitmap.CompressFormat.JPEG, 0.93f);
				imgSizesList[2] = String.format(imgSizesList[2], CFxFileBrowserItem.GetFileSize(bmpSize.size()));

				// original
				if(osOriginal == null)
				{
					// Falls back to the file length when no original stream exists.
					imageSize = new File(picturePath).length();
				}
				else
				{
					imageSize = osOriginal.size();
				}
				imgSizesList[3] = String.format(imgSizesList[3], CFxFileBrowserItem.GetFileSize(imageSize));

				AlertDialog.Builder builder = new AlertDialog.Builder(doc);

				String sizeTitle = String.format(res.getString(R.string.image_chooser_size_title), CFxFileBrowserItem.GetFileSize(imageSize));

				// The low, medium and high options always produce JPEG, so other formats get a
				// note in the title.
				if(!(extension.equals("jpg") || extension.equals("jpeg")))
				{
					sizeTitle += " " + res.getString(R.string.compression_in_jpeg);
				}

				TextView title = new TextView(doc);
				title.setText(sizeTitle);
				title.setPadding(20, 10, 20, 10);
				title.setTextSize(20F);
				builder.setCustomTitle(title);

				ListAdapter adapter = new ArrayAdapter<String>(doc, android.R.layout.select_dialog_item, imgSizesList);

				// Indices 0 to 2 are the JPEG qualities, 3 the original bytes, 4 opens the general
				// settings and 5 cancels.
				builder.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, final int which)
					{
						iClickedItem[0] = which;
						switch (which)
						{
							case 5:
								// reset clears m_filename before the dismiss listener resumes, so
								// getImageName returns an empty name.
								reset();
								dialog.dismiss();
								break;

							case 4:
								final CFxMessageQueue queue = app.GetMessageQueue();
								// Posted to the app message queue, so the settings are shown and
								// the size selection rerun with possibly changed preferences
								// outside this UI callback.
								queue.PostMessage(queue.new CFxRunnableEvent(new Runnable()
								{
									public void run()
									{
										CFxJNIEntryPoint.ShowGeneralSettings();
										SelectImageSize(picturePath);
									}
								}));

								break;

							case 3:
								WriteToFile(picturePath, osOriginal);
								break;

							case 2:
								// high
								ByteArrayOutputStream osCompressed = GetBitmapByteArray(srcBitmap, fmat, Bitmap.CompressFormat.JPEG, 0.93f);
								// ExtToJpg affects only the gallery case; for a shot WriteToFile
								// writes to m_filename regardless of the name passed.
								WriteToFile(ExtToJpg(picturePath), osCompressed);
								break;

							case 1:
								// medium
								osCompressed = GetBitmapByteArray(srcBitmap, fmat, Bitmap.CompressFormat.JPEG, 0.85f);
								WriteToFile(ExtToJpg(picturePath), osCompressed);
								break;

							case 0:
								// low
								osCompressed = GetBitmapByteArray(srcBitmap, fmat, Bitmap.CompressFormat.JPEG, 0.46f);
								WriteToFile(ExtToJpg(picturePath), osCompressed);
								break;

							default:
								break;
						}
					}
				});
				builder.setCancelable(false);

				AlertDialog alert = builder.create();

				alert.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Items 0 to 3 resume processing through WriteToFile, and item 4 reruns
						// SelectImageSize after the settings, which resumes processing itself.
						// Resuming here as well would exit one loop too many.
						if(iClickedItem[0] == 5)
						{
							resumeCommandProcessing();
						}
					}
				});

				alert.show();
			}
		});

		return;
	}

	/**
	 * Copies the file unchanged into os and closes both streams; an IOException is only logged,
	 * leaving whatever was copied so far.
	 */
	void WriteToOutputStream(String fileName, OutputStream os)
	{
		FileInputStream in = null;

		try
		{
			try
			{
				in = new FileInputStream(fileName);
				byte[] buffer = new byte[1024];
				int read = 0;

				while((read = in.read(buffer)) > 0)
				{
					os.write(buffer, 0, read);
				}
			}
			finally
			{
				if(in != null)
				{
					in.close();
				}
				os.close();
			}
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "IO error copying image unmodified");
		}
	}

	/**
	 * Stores os at a target chosen by task: a shot overwrites the camera file in m_filename, and a
	 * gallery pick goes into the app cache directory under the source file name. With any other
	 * task nothing is stored and the loop is not resumed.
	 */
	void WriteToFile(String picturePath, ByteArrayOutputStream os)
	{
		String destFileName = null;
		if(os != null)
		{
			// Relies on task still holding the dialog choice; getImageName resets it only after
			// its final Suspend.
			switch (task)
			{
				case CFxImageChooser.TAKE_SHOT:
					destFileName = m_filename;
					break;

				case CFxImageChooser.CHOOSE_IMAGE:
					File src = new File(picturePath);
					destFileName = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + File.separator + src.getName();
					break;

				default:
					return;
			}
			try
			{
				File f = new File(destFileName);
				FileOutputStream fo = new FileOutputStream(f);
				os.writeTo(fo);
				fo.close();
			}
			catch (IOException e)
			{
				// The path is still passed on below after a failed write.
				e.printStackTrace();
			}
		}

		// Without written image data the original file path is passed on
		switch (task)
		{
			case CFxImageChooser.TAKE_SHOT:
				// Cloud shots were captured into the external cache and are moved beside the
				// initial document path before resuming.
				if(this.m_isCloudFile)
				{
					this.moveFileToCloudCache();
				}
				resumeCommandProcessing();
				break;

			case CFxImageChooser.CHOOSE_IMAGE:
				// setFileName copies the cache file into the document folder, resumes the loop and
				// deletes the cache copy.
				setFileName(destFileName != null ? destFileName : picturePath);
				break;

			default:
				break;
		}
	}

	/**
	 * Replaces a non-JPEG extension with .jpg, or appends .jpg when there is none: /a/pic.png
	 * gives /a/pic.jpg and /a.b/pic gives /a.b/pic.jpg; jpg and jpeg names come back unchanged.
	 */
	String ExtToJpg(String filename)
	{
		int extIdx = filename.lastIndexOf('.');
		String ext = filename.substring(extIdx + 1).toLowerCase();

		if(!(ext.equals("jpg") || ext.equals("jpeg")))
		{
			int lastSeparatorIdx = filename.lastIndexOf(File.separatorChar);
			// A dot before the last separator belongs to a directory name, not to an extension.
			if(extIdx > lastSeparatorIdx)
			{
				filename = filename.substring(0, extIdx) + ".jpg";
			}
			else
			{
				filename = filename + ".jpg";
			}
		}

		return filename;
	}
}
