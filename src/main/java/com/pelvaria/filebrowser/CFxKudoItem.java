/*
 * Carries one cloud file-browser item: identifiers, names, dates, flags, optional JSON data and an
 * icon. Two static helpers convert between epoch milliseconds and UTC timestamps in the form
 * yyyy-MM-ddTHH:mm:ss.SSSZ. Items sort by id.
 */
package com.pelvaria.filebrowser;

import android.graphics.Bitmap;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.simple.JSONObject;

public class CFxKudoItem implements Comparable
{
    public static final String LOG_TAG = "CfxKudoItem";
    /**
     * One shared formatter is used by both helpers; the Z is a quoted literal, so the zone comes
     * only from the setTimeZone calls.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    
	public CFxKudoItem()
	{
		// Delegates with an empty name, so every flag starts false just as in the one-argument
		// constructor.
		this("");
	}
	
	public CFxKudoItem(String name)
	{
        this.name = name;
        isFile = false;
        isIntegration = false;
        hasFileSession = false;
	}

    /**
     * Forces UTC before formatting; for example, 0 gives "1970-01-01T00:00:00.000Z".
     */
    public static String millisToIso8601(long millis) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(millis);
    }

    /**
     * Returns -1 both for null input and for text that does not match the pattern.
     */
    public static long iso8601ToMillis(String time) {
        if (time == null) {
            return -1;
        }

        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat.parse(time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * Only id starts as an empty string; the other String fields start null unless a constructor
     * sets them.
     */
    public String id = "",
	folderId,
    wsId,
	name,
	thumbnail,
	owner,
	integrationType,
	rootFolderId,
    versionId,
	size;
    public long creationDate,
	modificationDate;
	public boolean 	isFile,
	isIntegration,
	hasFileSession,
	isAvailableInCache,
	isAvailableInCloud;

    public JSONObject data;
	public Bitmap 	icon;
    public boolean isUploadRepeated;
    public long sizeValue;
    public boolean isViewOnly;

	/**
	 * Orders items by id; any object that is not a CFxKudoItem compares as equal.
	 */
	@Override
	public int compareTo(Object obj)
	{
		if(obj instanceof CFxKudoItem)
		{
			CFxKudoItem item = (CFxKudoItem)obj;
			return id.compareTo(item.id);
		}
		return 0;
	}
}
