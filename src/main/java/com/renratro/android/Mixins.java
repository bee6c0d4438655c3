/*
 * Defines shared constants for a content provider and its callers. The provider's authority and
 * base URI come first; History, Plugins and AutoMatching each derive a table URI from that base by
 * appending one path segment, and take their column names from the column interfaces they
 * implement. Intent action and extra names, file paths and a port follow. DataMappings gives
 * aliases into the platform contacts Data table. Nothing here holds state; every value is fixed
 * when the class is first loaded.
 */
package com.renratro.android;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

public interface Mixins {

	public static final String AUTHORITY = "com.renratro.android.provider.Mixins";

	/**
	 * The prefix ends in a slash, so appending a subtype name gives a complete MIME type, as
	 * SMART_CONTACT_MIME_TYPE below does.
	 */
	static final String MIXIN_MIME_TYPE = "vnd.android.renratro.contact.plugin/";
	/**
	 * Resolves to "vnd.android.renratro.contact.plugin/smart_contact".
	 */
	static final String SMART_CONTACT_MIME_TYPE = MIXIN_MIME_TYPE
			+ "smart_contact";

	static final String MIXIN_FAVORITES_VIEW = "com.renratro.android.mixinFavorites";
	static final String MIXIN_HISTORY_VIEW = "com.renratro.android.mixinHistory";
	static final String MIXIN_AUTO_MATCH_HEADER = "com.renratro.android.automatch.header";
	static final String MIXIN_AUTO_MATCH_THRESHOLD = "com.renratro.android.automatch.treshold";
	static final String INTENT_MYPROFILESTATUS = "com.renratro.android.activity.MyProfileStatus";
	static final String MYPROFILESTATUS_CURRENTSTATUS = "com.renratro.android.activity.CurrentStatus";

	static final String INTENT_MYPROFILE_CATEGORY = "com.renratro.intent.category.MY_PROFILE";

	static final String INTENT_LOGGING = "com.renratro.android.activity.LOGGING";
	static final String LOGGING_STATUS = "com.renratro.android.activity.LOGGING_STATUS";

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY);

	/**
	 * Implements both HistoryColumns and PluginColumns, so one set of names covers history fields
	 * and the plugin fields that sit alongside them.
	 */
	public static final class History implements BaseColumns, HistoryColumns,
			PluginColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				Mixins.CONTENT_URI, "history");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of
		 * history.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renratro.history";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
		 * history.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renratro.history";

		/**
		 * Sorts by row id, highest first.
		 */
		public static final String DEFAULT_SORT_ORDER = BaseColumns._ID
				+ " DESC";

		public static final String CONTACT_DIRECTORY = "contacts";

		public static final String LIMIT_DIRECTORY = "limit";

		public static final String PLUGIN_DIRECTORY = "plugins";

		/**
		 * The private constructor makes the class a constant holder only; it cannot be
		 * instantiated from outside.
		 */
		private History() {
		}
	}

	public static final class Plugins implements BaseColumns, PluginColumns {

		/**
		 * The plugin state
		 */
		public static final int STATE_DISABLED = 0;
		/**
		 * Values stored in the STATE column: 0 disabled, 1 enabled, 2 hidden.
		 */
		public static final int STATE_ENABLED = 1;
		public static final int STATE_HIDDEN = 2;

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				Mixins.CONTENT_URI, "plugins");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of
		 * plugins.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renratro.plugin";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
		 * plugin.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renratro.plugin";

		public static final String DEFAULT_SORT_ORDER = BaseColumns._ID
				+ " DESC";

		public static final String HISTORYFILTER_DIRECTORY = "historyfilter";

		/**
		 * Unchecked, since it extends IllegalArgumentException; the given name becomes the
		 * exception message.
		 */
		public class AlreadyRegisteredException extends
				IllegalArgumentException {

			private static final long serialVersionUID = -4796571538756065379L;

			public AlreadyRegisteredException(String name) {
				super(name);
			}

		}

		private Plugins() {
		}
	}

	public static final class AutoMatching implements BaseColumns,
			AutoMatchingColumns {

		/**
		 * Resolves to the base URI plus "/automatching".
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				Mixins.CONTENT_URI, "automatching");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of
		 * auto matching entries.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renratro.automatching";

		private AutoMatching() {
		}
	}

	/**
	 * MIME_TYPE holds "mimetype", the same string as PluginColumns.MIMETYPE.
	 */
	interface AutoMatchingColumns {

		public static final String IDENTIFIER = "identifier";
		public static final String DISPLAY_IDENTIFIER = "display_identifier";
		public static final String DISPLAY_NAME = "displayname";
		public static final String LOOKUP_KEY = "lookupkey";
		public static final String MATCH_PERCENTAGE = "match_percentage";
		public static final String MIME_TYPE = "mimetype";

	}

	interface PluginColumns {

		public static final String UUID = "uuid";
		public static final String NAME = "name";
		public static final String PACKAGE = "package";
		public static final String MIMETYPE = "mimetype";
		public static final String MIXIN_TYPE = "mixin_type";
		public static final String TIMES_USED = "times_used";
		public static final String STATE = "state";
		/**
		 * The constant's name differs from its stored column name, "install_state"; queries must
		 * use this constant rather than the field name.
		 */
		public static final String PACKAGE_EXISTS = "install_state";

		/**
		 * Each activity suffix begins with a dot, the form of a class-name suffix that follows a
		 * package name.
		 */
		public static final String MATCH_ACTIVITY = ".MatchActivity";
		public static final String FIELD_MIXIN_ACTIVITY = ".FieldMixinActivity";
		public static final String MY_PROFILE_ACTIVITY = ".MyProfileActivity";
		public static final String SMART_GROUP_ACTIVITY = ".SmartGroupActivity";
		public static final String SMART_CONTACT_ACTIVITY = ".SmartContactActivity";
		public static final String SETTINGS_ACTIVITY = ".SettingsActivity";

		/**
		 * The values are distinct powers of two, so they can be OR-ed into one mixin_type value;
		 * for example, 1 | 4 = 5 marks both field and group.
		 */
		public static final int MIXIN_FIELD = 1;
		public static final int MIXIN_CONTACT = 2;
		public static final int MIXIN_GROUP = 4;

	}

	interface HistoryColumns {
		public static final String DATE = "date";
		public static final String CACHED_NUMBER = "cached_number";
		public static final String CACHED_NAME = "cached_name";
		public static final String CACHED_BODY = "cached_body";
		public static final String INTENT_EXTRA = "intent_extra";
		public static final String TYPE = "type";
		/**
		 * Codes stored in the TYPE column: 1 incoming, 2 outgoing, 3 missed.
		 */
		public static final int TYPE_INCOMING = 1;
		public static final int TYPE_OUTGOING = 2;
		public static final int TYPE_MISSED = 3;
		public static final String PLUGIN_ID = "plugin_id";
		public static final String CONTACT_LOOKUP_ID = "contact_lookup_id";

	}

	/**
	 * Also used to build ANGEL_SD_DIRECTORY below, so changing it moves the profile picture path
	 * too.
	 */
	public static final String ANGEL_PKG = "com.renratro.com.android.contacts";

	public static final String MAIN_CLASS = "com.renratro.com.android.contacts.DialtactsActivity";
	public static final String CONTACT_DETAILS_CLASS = "com.renratro.com.android.contacts.ContactDetailsActivity";
	/**
	 * Hard-coded path: "/sdcard/com.renratro.com.android.contacts/"; MY_PROFILE_PICTURE adds
	 * "myprofile_photo.jpeg".
	 */
	public static final String ANGEL_SD_DIRECTORY = "/sdcard/"
			+ ANGEL_PKG + "/";
	public static final String MY_PROFILE_PICTURE = ANGEL_SD_DIRECTORY
			+ "myprofile_photo.jpeg";

	/**
	 * Held as a short, which fits 6126 but only fits ports up to 32767.
	 */
	public static final short ANGEL_DATA_PORT = 6126;

	/**
	 * Maps names onto the platform ContactsContract.Data table, where the generic columns data2,
	 * data3, data8 and data13 hold this app's identifier, display identifier, feed and extra MIME
	 * type.
	 */
	public interface DataMappings {
		public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
		public static final String _ID = "_id";
		public static final String CONTACT_ID = ContactsContract.Data.CONTACT_ID;
		public static final String RAW_CONTACT_ID = ContactsContract.Data.RAW_CONTACT_ID;
		public static final String CONTACT_DISPLAY_NAME = "display_name";
		public static final String MIME_TYPE = ContactsContract.Data.MIMETYPE;
		public static final String DISPLAY_IDENTIFIER = "data3";
		public static final String IDENTIFIER = "data2";
		public static final String EXACT_LOOKUP_ID = "lookup";
		/**
		 * The array order fixes the cursor column indices: 0 raw contact id, 1 contact id, 2 MIME
		 * type, 3 lookup, 4 identifier and 5 display identifier.
		 */
		public static final String[] PROJECTION_ALL = {RAW_CONTACT_ID,
				CONTACT_ID, MIME_TYPE, EXACT_LOOKUP_ID, IDENTIFIER,
				DISPLAY_IDENTIFIER};
		public static final String MIXIN_FEED = "data8";
		public static final String MIME_TYPE_EXTRA = "data13";
	}
}
