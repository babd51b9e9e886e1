/*
 * Models one feed entry pushed by the server, either as JSON from the paginated API (PARSER) or as
 * string extras of a GCM intent (parseIntent). Both paths map the server's 1-based parcel type to
 * a class in ITEM_FACTORY and create it reflectively. They then set the common type, timestamp and
 * target, and let the subclass read its own 'sf_parcel' object. Items travel between components as
 * Parcelables, with subclasses appending their fields after the base ones. showAsNotification uses
 * static per-class counters and last-posted times shared by all items, which resetNotifications
 * clears.
 */
package com.jalmevio.songfanatik.feed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.net.ApiPaginationThread;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every class listed in ITEM_FACTORY needs an accessible no-argument constructor, because both
 * parsers create items with Class.newInstance and turn InstantiationException or
 * IllegalAccessException into AssertionError.
 */
public abstract class BaseParcelItem implements Parcelable
{
	/**
	 * Request code and flag shared by the subclasses' notification PendingIntents; with
	 * FLAG_ONE_SHOT such an intent can be sent only once.
	 */
	protected static final int		PI_CODE		= 20730;
	protected static final	int		PI_FLAG		= PendingIntent.FLAG_ONE_SHOT;	// 1073741824
	
	// Order/Count of GCM Parcelable Classes.
	// The parcel type sent by the server is the (1-based) position
	// of the matching item class in this array.
	private static final Class<?>[]	ITEM_FACTORY	=
		{
			AwardReceiptItem.class, 	// 1
			CommentReceiptItem.class,	// 2
			VoteReceiptItem.class,		// 3
			AchievementItem.class,		// 4
			UserItem.class,				// 5
			UserItem.class,				// 6
			VideoItem.class,			// 7
			VideoActionItem.class,		// 8
			SongOffActionItem.class,	// 9
			UserItem.class,				// 10
		};
	
	// Whether the parcel type at the same position is accepted
	private static final boolean[]	ITEM_ENABLED	=
		{
			true,	// 1
			true,	// 2
			true,	// 3
			true,	// 4
			true,	// 5
			true,	// 6
			true,	// 7
			true,	// 8
			true,	// 9
			true,	// 10
		};

	// JSON parser for feed items
	public static final ApiPaginationThread.JsonParser<BaseParcelItem> PARSER =
		new ApiPaginationThread.JsonParser<BaseParcelItem>()
		{
			// Do not forget to register new item classes in the ITEM_FACTORY
			// array, and to update the ITEM_ENABLED array as well.
			@Override
			public BaseParcelItem parseJson(JSONObject log) throws JSONException
			{
				// Reading server parcel abbr (fields) and creating corresponding item
				int type		= log.getInt("sf_parcel_type");
				// Parcel type index converted into item factory array index
				int typeIndex	= type - 1;
				
				BaseParcelItem	item;
				// Types outside 1..ITEM_FACTORY.length, such as 0 or 11, or types disabled in
				// ITEM_ENABLED give null rather than an exception; ITEM_ENABLED must be at least
				// as long as ITEM_FACTORY for this index to be valid.
				if(typeIndex >= 0 && typeIndex < ITEM_FACTORY.length &&
				   ITEM_ENABLED[typeIndex])
				{
					try {
						// The server timestamp is in seconds and Date needs milliseconds, so 60
						// becomes 60000.
						Date date	= new Date(
										log.getLong("sf_parcel_ts") * 1000);
						String target	= log.getString("sf_parcel_target");
						item	=
						(BaseParcelItem)ITEM_FACTORY[typeIndex].newInstance();
						// The type is stored as a byte, so values up to 127 survive the cast.
						item.setProperties((byte)type, date, target);
				
						// getJSONObject throws JSONException when 'sf_parcel' is missing, and that
						// exception reaches the caller instead of yielding null.
						JSONObject parcelObj = log.getJSONObject("sf_parcel");
						item.setParcel(parcelObj);
						
					} catch(InstantiationException e) {
						throw new AssertionError(e);
					} catch(IllegalAccessException e) {
						throw new AssertionError(e);
					}
				} else {
					item = null;
				}
				
				return item;
			}
		};
	
	// Comparator for sorting log list in descending order
	public static final Comparator<BaseParcelItem> COMPARATOR =
		new Comparator<BaseParcelItem>()
		{
			@Override
			public int compare(BaseParcelItem lhs, BaseParcelItem rhs)
			{
				// Negating Date.compareTo puts the newest item first in a sorted list.
				return -1 * lhs.dateTime.compareTo(rhs.dateTime);
			}
		};
	
	// Notification class of each parcel type
	private static final int[]			NotificationClass	=
		{
			1,	// AwardReceiptItem
			1,	// CommentReceiptItem
			1,	// VoteReceiptItem
			2,	// AchievementItem
			3,	// UserItem
			1,	// UserItem
			4,	// VideoItem
			5,	// VideoActionItem
			5,	// SongOffActionItem
			5,	// UserItem
		};
	/**
	 * Keyed by notification class 1..5, the values in NotificationClass, which is indexed like
	 * ITEM_FACTORY. They hold the number of items seen since the last reset and the timestamp of
	 * the last item posted.
	 */
	private static final SparseIntArray	NotificationCount	=
		new SparseIntArray(5);
	private static final SparseArray<Date>	NotificationTime;
	static {
		// Seeding every class with 0 and an epoch Date lets showAsNotification call get() and
		// setTime() without null checks; these same Date objects are then changed in place.
		for(int i = 1; i <= 5; i++)	NotificationCount.put(i, 0);
		NotificationTime = new SparseArray<Date>(5);
		for(int i = 1; i <= 5; i++)	NotificationTime.put(i, new Date(0));
	}
	
	/**
	 * Type as sent by the server (1-based), which also selects the notification class; several
	 * types share a subclass, e.g. 5, 6 and 10 all create UserItem.
	 */
	private byte		type;
	private Date		dateTime;
	private String		target;
	
	protected BaseParcelItem() {
		super();
	}
	
	public byte getType() {	return type; }
	public Date getDate() {	return dateTime; }
	public String getTarget() { return target; }
	public void setProperties(byte type, Date dateTime, String target) {
		this.type = type;
		this.dateTime = dateTime;
		this.target = target;
	}
	
	// Subclasses read their parcel-specific fields here
	public void setParcel(JSONObject parcel) {
		// do nothing by default.
	}
	
	/**
	 * Subclasses inflate or recycle v for the feed list and call setupCommon to fill the date.
	 */
	public View getView(View v, Context c, ViewGroup parent)
	{
		throw new UnsupportedOperationException(
				"subclasses must implement getView");
	}
	
	/**
	 * Fills R.id.tDate with the item's time relative to now, at hour resolution and abbreviated,
	 * so the row layout must contain that TextView.
	 */
	protected void setupCommon(View v)
	{
		CharSequence cDate = DateUtils.getRelativeTimeSpanString(
								dateTime.getTime(),
								System.currentTimeMillis(),
								DateUtils.HOUR_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE);
		((TextView)v.findViewById(R.id.tDate)).setText(cDate);
	}
	
	/**
	 * Returns null here; receipt items override it with the screen opened from the log or from a
	 * notification.
	 */
	public Intent getActivityIntent(Context context)
	{	return null;	}
	
	// Parcelable methods
	@Override
	public int describeContents()
	{	return 0;	}
	
	/**
	 * Reads fields in the exact order writeToParcel writes them: byte type, long epoch
	 * milliseconds, string target. Subclasses call this first and then read their own fields.
	 */
	protected BaseParcelItem(Parcel src)
	{
		type		= src.readByte();
		dateTime	= new Date(src.readLong());
		target		= src.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeByte(type);
		dest.writeLong(dateTime.getTime());
		dest.writeString(target);
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		
		// hashCode and equals use the same three fields, so equal items hash alike.
		result = prime * result + type;
		result = prime * result
				+ ((dateTime == null) ? 0 : dateTime.hashCode());
		result = prime * result
				+ ((target == null) ? 0 : target.hashCode());
		
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		// The exact class comparison means items of different subclasses are never equal, while
		// same-class items such as UserItem types 5 and 6 are told apart by the type check below.
		if (getClass() != obj.getClass()) return false;
		
		BaseParcelItem other = (BaseParcelItem)obj;
		if (type != other.type)
			return false;
		if (dateTime == null) {
			if (other.dateTime != null)
				return false;
		} else if (!dateTime.equals(other.dateTime))
			return false;
		if (target == null) {
			if (other.target != null)
				return false;
		} else if (!target.equals(other.target))
			return false;
		
		return true;
	}
	
	/**
	 * Returns 10, one per entry registered in ITEM_FACTORY.
	 */
	public static int getTypeCount()
	{	return ITEM_FACTORY.length;	}
	
	/**
	 * Builds an item from the string extras of a GCM intent. A missing, empty or non-numeric
	 * field, an unknown or disabled type, or malformed 'sf_parcel' JSON returns null, so the
	 * receiver can drop the message.
	 */
	public static BaseParcelItem parseIntent(Intent intent)
	{
		// Validate incoming parcel before preceding to item creation.
		String type = intent.getStringExtra("sf_parcel_type");
		// isDigitsOnly rejects signs, so '-1' or '+3' fail here before any parsing.
		if(TextUtils.isEmpty(type) || !TextUtils.isDigitsOnly(type))
			return null;
		String timestamp = intent.getStringExtra("sf_parcel_ts");
		if(TextUtils.isEmpty(timestamp) || !TextUtils.isDigitsOnly(timestamp))
			return null;
		String target = intent.getStringExtra("sf_parcel_target");
		String parcel = intent.getStringExtra("sf_parcel");
		if(TextUtils.isEmpty(target) || TextUtils.isEmpty(parcel))
			return null;
		
		int       typeInt	= Integer.parseInt(type);
		// Parcel type index converted into item factory array index
		int       typeIndx	= typeInt - 1;
		BaseParcelItem item;
		// Validate parsed type before creating new instance
		if(typeIndx < 0 || typeIndx >= ITEM_FACTORY.length ||
		   !ITEM_ENABLED[typeIndx])
			return null;
		
		try {
			// Seconds are converted to milliseconds, as in PARSER.
			Date date = new Date(Long.parseLong(timestamp) * 1000);
			JSONObject parcelObj = new JSONObject(parcel);
			
			item	=
			(BaseParcelItem)ITEM_FACTORY[typeIndx].newInstance();
			item.setProperties((byte)typeInt, date, target);
			item.setParcel(parcelObj);
			
		} catch(JSONException e) {
			return null;
		} catch(InstantiationException e) {
			throw new AssertionError(e);
		} catch(IllegalAccessException e) {
			throw new AssertionError(e);
		}
		
		return item;
	}
	
	/**
	 * Zeroes every class counter and moves each last-posted time back to the epoch, so the next
	 * item of any class is posted with a count of 1.
	 */
	public static void resetNotifications()
	{
		for(int i = 1; i <= 5; i++)	NotificationCount.put(i, 0);
		for(int i = 1; i <= 5; i++)
			NotificationTime.get(i).setTime(0);
	}
	
	public void showAsNotification(Context context, boolean summary)
	{
		// type-1 turns the 1-based type into a NotificationClass index; for example, type 6 gives
		// class 1, which it shares with the receipt types.
		int clz = NotificationClass[type-1];
		// The counter grows even when the item is not posted below, so a later notification's
		// number also counts skipped items.
		int num = NotificationCount.get(clz) + 1;
		NotificationCount.put(clz, num);
		
		// An item older than the last one posted in its class is not shown, so a late arrival
		// cannot replace a newer notification; a summary call skips this check. Example: if class
		// 1 was last posted at 10:05, an item dated 10:00 is counted but not posted.
		if(dateTime.before(NotificationTime.get(clz)) && !summary)
			return;

		final NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_stat_notification);
		builder.setNumber(num);
		builder.setWhen(dateTime.getTime());
		builder.setDefaults(Notification.DEFAULT_SOUND | 
							Notification.DEFAULT_LIGHTS);
		builder.setOnlyAlertOnce(true);
		// The subclass adds title, text, large icon and content intent on top of the common
		// settings.
		appendBuilder(context, builder);
		
		// Posting under id clz + 1520, e.g. 1523 for class 3, replaces the previous notification
		// of that class instead of adding another.
		NotificationManager manager = Utils.notificationManager(context);
		// One notification id per notification class
		manager.notify(clz + 1520, builder.build());
		
		// Recorded only after notify, as the reference for the date check of the next item in this
		// class.
		NotificationTime.get(clz).setTime(dateTime.getTime());
	}
	
	/**
	 * Called with the common settings already applied; the base throws, so every type that can be
	 * notified must override it.
	 */
	protected void appendBuilder(Context c, NotificationCompat.Builder builder)
	{
		throw new UnsupportedOperationException(
				"subclasses must implement appendBuilder");
	}
}
