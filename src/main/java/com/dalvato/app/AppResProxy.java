/*
 * Mirrors the generated Android R class as a set of nested classes of int constants (anim, id,
 * color, layout, dimen, string, array, style, drawable, menu, raw, font, xml, styleable), so
 * callers can write AppResProxy.layout.login_activity instead of using R directly. Most constants
 * copy a field of R. Some are literal zeros, and the dialer keys in id are small negative
 * literals. The styleable index constants work together with the int[] arrays declared after them
 * for reading custom view attributes. getFont adds a lazy cache that loads a Typeface from the
 * assets folder on the first request for a name and hands back the same object afterwards, keeping
 * its state in two parallel static arrays.
 */
package com.dalvato.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.ixvoza.addressbook.R;

/**
 * Holds no instance state of its own: every member is static, so the class works purely as a
 * namespace plus the font cache used by getFont. A resource is reached by two-level names such as
 * AppResProxy.string.button_ok or AppResProxy.id.title. These mirror the R class layout, which
 * lets a caller switch between the two by changing only the outer class name.
 */
public class AppResProxy {

	/**
	 * Animation resource identifiers, intended for calls that take an enter and an exit animation
	 * resource, such as Activity.overridePendingTransition. This class is static final, unlike
	 * several sibling classes, so it can be referenced and nested freely on any Java version.
	 */
	public static final class anim {
		/**
		 * The four fields form two in/out pairs, next and prev. A transition that passes
		 * slide_next_in as the enter animation would normally pass slide_next_out as the exit, and
		 * the prev pair likewise, so that incoming and outgoing views move together.
		 */
		public static final int slide_next_in = R.anim.slide_next_in;
		public static final int slide_next_out = R.anim.slide_next_out;
		public static final int slide_prev_in = R.anim.slide_prev_in;
		public static final int slide_prev_out = R.anim.slide_prev_out;
	}

	/**
	 * View identifiers, plus a few literal keys. Because id is an inner (non-static) class, Java
	 * releases before 16 let it declare static fields only when they are compile-time constants.
	 * Each field here therefore compiles only while the R field it copies is itself a constant;
	 * the literal values always satisfy that rule.
	 */
	public class id {
    	//phone keys
    	public static final int zero = 0;
    	/**
    	 * The digit keys follow a simple rule: digit n has the value -n, so one is -1 and nine is
    	 * -9. Code can recover the digit as -value for values from 0 down to -9, and the keys
    	 * after nine continue the count at -10. These are literals rather than R references, so no
    	 * layout defines them.
    	 */
    	public static final int one = -1;
    	public static final int two = -2;
    	public static final int three = -3;
    	public static final int four = -4;
    	public static final int five = -5;
    	public static final int six = -6;
    	public static final int seven = -7;
    	public static final int eight = -8;
    	public static final int nine = -9;
    	/**
    	 * star, pound, backspace and digits continue the descending count from -10 to -13. A check
    	 * such as value <= 0 && value >= -9 therefore accepts exactly the ten digit keys and
    	 * rejects these four. Any new key should take an unused negative value so it does not
    	 * collide with the ones already listed.
    	 */
    	public static final int star = -10;
    	public static final int pound = -11;
    	public static final int backspace = -12;
    	public static final int digits = -13;
    	/**
    	 * The dialer buttons skip from -13 to -20, leaving -14 through -19 free in this list. Each
    	 * key value here is distinct from the others. zero, however, shares the value 0 with
    	 * buttonOk, buttonCancel, button_next and other zero fields below, so comparing an id
    	 * against 0 alone cannot tell them apart.
    	 */
    	public static final int dialer_button_latest = -20;
    	public static final int dialer_button_call = -21;
    	public static final int dialer_button_save = -22;

		//others
		public static final int icon = R.id.icon;
		public static final int title = R.id.title;
		public static final int wait_animation = R.id.wait_animation;
		public static final int one_button_right = R.id.one_button_right;
		public static final int one_button_next = R.id.one_button_next;
		public static final int header_text2 = R.id.header_text2;

		/**
		 * Kept as its own entry between the header ids and the version/tour group. Blank lines in
		 * this class only group fields visually and have no effect on the values.
		 */
		public static final int notRegistered_text = R.id.notRegistered_text;

		/**
		 * version_text, tour_url_text and take_tour_signup are plain copies of R.id fields, so
		 * renaming the matching android:id in a layout requires changing the right-hand side here
		 * as well, or compilation fails.
		 */
		public static final int version_text = R.id.version_text;
		public static final int tour_url_text = R.id.tour_url_text;
		public static final int take_tour_signup = R.id.take_tour_signup;

		//sync
		public static final int arrow_snapshot = R.id.arrow_snapshot;
		public static final int backup_snap = R.id.backup_snap;
		public static final int snapshot = R.id.snapshot;
		public static final int wait_animation_snapshot = R.id.wait_animation_snapshot;
		public static final int snapshot_text = R.id.snapshot_text;
		public static final int snapshot_backup_text = R.id.snapshot_backup_text;
		public static final int snapshot_text_sub = R.id.snapshot_text_sub;
		public static final int backup_reminder_text = R.id.backup_reminder_text;
		public static final int listSnapshot = R.id.listSnapshot;
		public static final int snaphistorydate = R.id.snaphistorydate;
		public static final int snaphistorytext = R.id.snaphistorytext;
		public static final int report = R.id.report;
		public static final int wait_animation_report = R.id.wait_animation_report;
		public static final int report_text = R.id.report_text;
		public static final int report_text_sub = R.id.report_text_sub;
		/**
		 * The reminder family has five ids: the container, its main and sub text, an arrow and a
		 * title. When a new reminder view is added to a layout it needs its own field here before
		 * callers can reach it through this class.
		 */
		public static final int reminder = R.id.reminder;
		public static final int reminder_text = R.id.reminder_text;
		public static final int reminder_text_sub = R.id.reminder_text_sub;
		public static final int reminder_arrow = R.id.reminder_arrow;
		public static final int reminder_title = R.id.reminder_title;
		public static final int text_notification = R.id.text_notification;
		public static final int title_notification = R.id.title_notification;
		public static final int text = R.id.text;
		public static final int time = R.id.time;
		public static final int sync_footer = R.id.sync_footer;
		public static final int screen_header = R.id.screen_header;
		public static final int contacts_count = R.id.contacts_count;
		public static final int popup_title = R.id.popup_title;
		public static final int popup_text = R.id.popup_text;
		public static final int popup_icon = R.id.popup_icon;
		public static final int popup_separator = R.id.popup_separator;
		public static final int name = R.id.name;
		public static final int passwordtext = R.id.passwordtext;
		/**
		 * sync_progress_bar and progressbar are two separate identifiers with different R sources,
		 * so code that updates progress must use the one the inflated layout actually declares.
		 * sync_progress_item_name and sync_progress_item_percent are likewise distinct ids for two
		 * views.
		 */
		public static final int sync_progress_bar = R.id.sync_progress_bar;
		public static final int sync_status = R.id.sync_status;
		public static final int textView1 = R.id.textView1;
		public static final int textView2 = R.id.textView2;
		public static final int sync_progress_item_name = R.id.sync_progress_item_name;
		public static final int sync_progress_item_percent = R.id.sync_progress_item_percent;
		public static final int progressbar = R.id.progressbar;
		public static final int partial_sync = R.id.partial_sync;
		/**
		 * The menu_ ids copy R.id values used for menu items. A handler such as
		 * onOptionsItemSelected compares MenuItem.getItemId() against them. Since all three are
		 * R-derived, they differ from one another and from the zero-valued fields in this class.
		 */
		public static final int menu_sync_db = R.id.menu_sync_db;
		public static final int menu_settings = R.id.menu_settings;
		public static final int menu_faq = R.id.menu_faq;
		public static final int help_text1 = R.id.help_text1;
		public static final int help_text2 = R.id.help_text2;
		public static final int help_text3 = R.id.help_text3;
		public static final int welcome_continue = R.id.welcome_continue;
		/**
		 * Three relative-layout ids for the main screen (main, sync result and history). Code
		 * showing one section and hiding the others has to address each by its own id, because
		 * nothing in this class groups them.
		 */
		public static final int main_ui_relativeLayout = R.id.main_ui_relativeLayout;
		public static final int main_ui_syncresult_relativeLayout = R.id.main_ui_syncresult_relativeLayout;
		public static final int main_ui_history_relativeLayout = R.id.main_ui_history_relativeLayout;
		public static final int main_footer = R.id.main_footer;
		public static final int show_history_button = R.id.show_history_button;
		public static final int db_status_sync_now = R.id.db_status_sync_now;
		public static final int db_status_sync_later = R.id.db_status_sync_later;
		public static final int db_status_sync_ok = R.id.db_status_sync_ok;
		public static final int autosync_checkbox = R.id.autosync_checkbox;
		public static final int autosync_title = R.id.autosync_title;
		public static final int autosync_text = R.id.autosync_text;
		public static final int autosync_relativeLayout =  R.id.autosync_relativeLayout;

		//login
		public static final int signup_link = R.id.signup_link;
		public static final int login_forgot_password =  R.id.login_forgot_password;
		public static final int account = R.id.account;
		//do_not_waste
		public static final int do_not_show_again_text = R.id.do_not_show_again_text;
		public static final int popup_donotremind = R.id.popup_donotremind;
		public static final int do_not_show_again_checkbox = R.id.do_not_show_again_checkbox;

		public static final int pincodetext = R.id.pincodetext;
		public static final int pincodelink = R.id.pincodelink;
		public static final int loading_text = R.id.loading_text;
		public static final int main_sync_title = R.id.main_sync_title;
		public static final int main_snapshot_title = R.id.main_snapshot_title;
		public static final int main_settings_title = R.id.main_settings_title;
		public static final int main_help_title = R.id.main_help_title;
		public static final int main_faq_title = R.id.main_faq_title;
		//mail
		public static final int account_email = R.id.account_email;
		public static final int account_username = R.id.account_username;
		public static final int account_password = R.id.account_password;
		public static final int account_password_conf = R.id.account_password_conf;
		public static final int account_pin = R.id.account_pin;

		public static final int term = R.id.term;
		public static final int button_accept = R.id.button_accept;
		public static final int button_decline = R.id.button_decline;

		/**
		 * details, button_positive, button_negative and button_back come from R.id. The
		 * neighbouring buttonOk, buttonCancel and button_next are literal zeros, so all three are
		 * equal to each other and to id.zero.
		 */
		public static final int details = R.id.details;
		/**
		 * buttonOk and buttonCancel both equal 0, so a switch statement cannot use both as case
		 * labels, because Java rejects duplicate case constants. An if chain comparing a view id
		 * to them matches both, whichever comes first.
		 */
		public static final int buttonOk = 0;
		public static final int buttonCancel = 0;
		public static final int button_positive = R.id.button_positive;
		public static final int button_negative = R.id.button_negative;
		public static final int button_back = R.id.button_back;
		public static final int button_next = 0;
		public static final int sync_request_title = R.id.sync_request_title;

		//settings
		public static final int settings_report_notification = R.id.settings_report_notification;
		public static final int settings_report_notification_text = R.id.settings_report_notification_text;
		public static final int settings_report_email = R.id.settings_report_email;
		public static final int settings_report_email_text = R.id.settings_report_email_text;
		public static final int settings_reminder_15_days = R.id.settings_reminder_15_days;
		public static final int settings_reminder_15_days_text = R.id.settings_reminder_15_days_text;
		public static final int settings_reminder_30_days = R.id.settings_reminder_30_days;
		public static final int settings_reminder_30_days_text = R.id.settings_reminder_30_days_text;
		public static final int settings_reminder_off = R.id.settings_reminder_off;
		public static final int settings_reminder_off_text = R.id.settings_reminder_off_text;
		/**
		 * The reminder radio group id sits beside the three reminder option ids above it.
		 * RadioGroup.getCheckedRadioButtonId returns the id of the checked child, which a caller
		 * would compare against settings_reminder_15_days, settings_reminder_30_days or
		 * settings_reminder_off.
		 */
		public static final int settings_reminder_radio_group = R.id.settings_reminder_radio_group;
		public static final int settings_report_buttonok = R.id.settings_report_buttonok;
		public static final int close_nonVF = R.id.close_nonVF;
		public static final int expandable_list = R.id.expandable_list;
		public static final int icon_settings = R.id.icon_settings;
		public static final int icon_faq = R.id.icon_faq;
		public static final int show_password = R.id.show_password;
		/**
		 * Five welcome item ids whose names pair an index with itself (1_1 to 5_5). They are
		 * separate constants, so code walking the items must name each one; there is no array form
		 * of them.
		 */
		public static final int welcome_item1_1 = R.id.welcome_item1_1;
		public static final int welcome_item2_2 = R.id.welcome_item2_2;
		public static final int welcome_item3_3 = R.id.welcome_item3_3;
		public static final int welcome_item4_4 = R.id.welcome_item4_4;
		public static final int welcome_item5_5 = R.id.welcome_item5_5;
		public static final int tc_validation = R.id.tc_validation;
		public static final int welcome_login =R.id.welcome_login;
		public static final int welcome_signup = R.id.welcome_signup;
		public static final int contacts = R.id.contacts;
		public static final int tag_noRegisterwarning = R.id.tag_noRegisterwarning;
		public static final int tag_shutdownText = R.id.tag_shutdownText;
		public static final int tag_shutdownTitle = R.id.tag_shutdownTitle;
		public static final int tagopco = R.id.tagopco;
		/**
		 * Db_text3 and Db_text3_url copy R.string values even though they are declared inside id.
		 * A caller reaching AppResProxy.id.Db_text3 therefore receives a string resource
		 * identifier suited to getString, not to findViewById.
		 */
		public static final int Db_text3 = R.string.Db_text3;
		public static final int Db_text3_url =R.string.Db_text3_url;
		public static final int image_background = R.id.image_background;
		public static final int image_notification = R.id.image_notification;
		/**
		 * image, cropZoneCircle and cropZoneSquare are literal zeros, so all three equal each
		 * other and buttonOk. Any code comparing view ids against them gets the same answer for
		 * all three.
		 */
		public static final int image = 0;
		public static final int cropZoneCircle = 0;
		public static final int cropZoneSquare = 0;
		public static final int faq_question_title = R.id.faq_question_title;
    	public static final int faq_answer_content = R.id.faq_answer_content;
    	public static final int faq_group_indicator = R.id.faq_group_indicator;
    	public static final int tc_accept_without_checkbox_layout = R.id.tc_accept_without_checkbox_layout;
    	public static final int tc_accept_without_checkbox_text = R.id.tc_accept_without_checkbox_text;
    	public static final int tc_layout = R.id.tc_layout;
    	/**
    	 * tour copies R.string.tour, so like Db_text3 it is a string identifier placed in the id
    	 * group. It is distinct from tour_url_text, which is a view id copied from R.id.
    	 */
    	public static final int tour = R.string.tour;
    	public static final int webview = R.id.webview;
    	public static final int welcome_tell_me_more = R.id.welcome_tell_me_more;
    	public static final int welcome_text_signup_login = R.id.welcome_text_signup_login;
    	public static final int textnotification = R.id.textnotification;
    	public static final int terms_voda = R.id.terms_voda;
    	public static final int start_sync = R.id.start_sync;
    	/**
    	 * start_sync and stop_sync here are view ids. string.stop_sync further down copies
    	 * R.string.stop_sync instead, so the two same-named fields hold different resource types
    	 * and must be qualified by their outer class.
    	 */
    	public static final int stop_sync = R.id.stop_sync;
    	public static final int not_yet_registered_layout = R.id.not_yet_registered_layout;
    	public static final int type = R.id.type;
    	public static final int welcome_title = R.id.welcome_title;
    	/**
    	 * welcome_text, welcome_link_terms, handle and parent are literal zeros, unlike their
    	 * R-derived neighbours welcome_title and welcome_2buttons_layout.
    	 */
    	public static final int welcome_text = 0;
    	public static final int welcome_2buttons_layout = R.id.welcome_2buttons_layout;
    	public static final int welcome_link_terms = 0;
    	public static final int msisdn_info = R.id.msisdn_info;
    	public static final int msisdn_genpwd = R.id.msisdn_genpwd;
    	public static final int msisdn_id = R.id.msisdn_id;
    	public static final int pincodeLayout = R.id.pincodeLayout;
    	public static final int show_password_layout = R.id.show_password_layout;
    	public static final int handle = 0;
    	public static final int parent = 0;
    	public static final int pin_resend = R.id.pin_resend;
    	public static final int pin_layout = R.id.pin_layout;
    	/**
    	 * The PIN entry uses four separate view ids, pin1 to pin4. Code that reads or clears the
    	 * code has to touch all four; a fifth digit would need a new field and a new view in the
    	 * layout.
    	 */
    	public static final int pin1 = R.id.pin1;
    	public static final int pin2 = R.id.pin2;
    	public static final int pin3 = R.id.pin3;
    	public static final int pin4 = R.id.pin4;
		public static final int msisdn_login_text_disclaimer = R.id.msisdn_login_text_disclaimer;
		public static final int status_top_text = R.id.status_top_text;
		public static final int status_bottom_text = R.id.status_bottom_text;
		/**
		 * The status fields split into a synced set (title, list, layout) and a not-synced set
		 * (title, list). Code that fills one set has no matching layout id for the other, since
		 * only the synced set has a status_synced_Layout entry.
		 */
		public static final int status_synced_dbs_title = R.id.status_synced_dbs_title;
		public static final int status_synced_dbs = R.id.status_synced_dbs;
		public static final int status_synced_Layout = R.id.status_synced_Layout;
		public static final int status_not_synced_dbs_title = R.id.status_not_synced_dbs_title;
		public static final int status_not_synced_dbs = R.id.status_not_synced_dbs;
		/**
		 * The last_operation_ ids cover a cell's contact name and sync date plus a button and a
		 * list. last_sync_date is a separate id, so updating the date on the cells does not touch
		 * it.
		 */
		public static final int last_operation_contact_name = R.id.last_operation_contact_name;
		public static final int last_operation_sync_date = R.id.last_operation_sync_date;
		public static final int last_operation_button = R.id.last_operation_button;
		public static final int last_operation_list = R.id.last_operation_list;
		public static final int last_sync_date = R.id.last_sync_date;

	}

	/**
	 * Color resource identifiers. They are ids, not ARGB values, so a caller must resolve them
	 * through Resources.getColor or ContextCompat.getColor before use. list_item_text,
	 * selected_thumbnail_filter and solid_grey_dark are literal zeros.
	 */
	public class color {
    	public static final int window_background = R.color.window_background;
	    public static final int text_color = R.color.text_color;
	    public static final int title_color = R.color.title_color;
	    public static final int link_text_color = R.color.link_text_color;
	    public static final int transparent = R.color.transparent;
	    public static final int list_item_text = 0;
	    public static final int selected_thumbnail_filter = 0;
	    public static final int solid_grey_dark = 0;
	}

	/**
	 * Layout resource identifiers passed to setContentView or LayoutInflater.inflate. The view ids
	 * in id only resolve inside the layouts that declare them. image_cropping is a literal zero,
	 * while every other field here copies R.layout.
	 */
	public class layout {
		public static final int add_photo = R.layout.add_photo;
		public static final int create_opco_activity = R.layout.create_opco_activity;
		public static final int custom_report_notification = R.layout.custom_report_notification;
		public static final int db_status_activity = R.layout.db_status_activity;
		public static final int email_needed_activity = R.layout.email_needed_activity;
		public static final int faq_activity = R.layout.faq_activity;
		public static final int faq_answer_layout = R.layout.faq_answer_layout;
		public static final int faq_question_layout = R.layout.faq_question_layout;
		public static final int faqitem = R.layout.faqitem;
		public static final int help_activity = R.layout.help_activity;
		public static final int image_cropping = 0;
		public static final int last_operation_cell = R.layout.last_operation_cell;
		public static final int login_activity = R.layout.login_activity;
		public static final int main_sync_activity = R.layout.main_sync_activity;
		public static final int main_sync_progress_container = R.layout.main_sync_progress_container;
		public static final int methods_list_dlg = R.layout.methods_list_dlg;
		public static final int methods_list_item = R.layout.methods_list_item;
		public static final int msisdn_login_activity = R.layout.msisdn_login_activity;
		public static final int nonvodafone_user_activity = R.layout.nonvodafone_user_activity;
		public static final int notification_progress_bar = R.layout.notification_progress_bar;
		public static final int popup_activity = R.layout.popup_activity;
		public static final int reminder_activity = R.layout.reminder_activity;
		public static final int settings_activity = R.layout.settings_activity;
		public static final int settings_reminder_activity = R.layout.settings_reminder_activity;
		public static final int settings_report_activity = R.layout.settings_report_activity;
		public static final int signup_activity = R.layout.signup_activity;
		public static final int snapshot_backup_activity = R.layout.snapshot_backup_activity;
		public static final int snapshot_list_item = R.layout.snapshot_list_item;
		public static final int splash = R.layout.splash;
		public static final int splashscreen_activity = R.layout.splashscreen_activity;
		public static final int tagopco_user_activity = R.layout.tagopco_user_activity;
		public static final int take_tour_activity = R.layout.take_tour_activity;
		public static final int terms_conditions_activity = R.layout.terms_conditions_activity;
		public static final int web_view_wizard = R.layout.web_view_wizard;
		public static final int welcome_activity = R.layout.welcome_activity;
	}

	/**
	 * Dimension resource identifiers. Resources.getDimension returns a float in pixels, while
	 * getDimensionPixelSize rounds it to an int, so the same field can give slightly different
	 * numbers depending on the getter. switcher_width and text_add_photo carry no comments of
	 * their own.
	 */
	public static final class dimen {
	    public static final int switcher_width = R.dimen.switcher_width;

	    /**
	     * The width of the indicator image for each list item in the FAQ
	     */
	    public static final int faq_question_indicator_width = R.dimen.faq_question_indicator_width;

	    /**
	     * Padding of the question in the FAQ
	     */
	    public static final int faq_question_padding_right= R.dimen.faq_question_padding_right;

	    public static final int text_add_photo = R.dimen.text_add_photo;
	}

	/**
	 * String resource identifiers for getString or TextView.setText. Indentation inside this class
	 * varies widely, but every field from here to the brace before array belongs to string, so
	 * each is reached as AppResProxy.string.name.
	 */
	public class string {
    	public static final int add_photo_camera = R.string.add_photo_camera;
    	public static final int add_photo_camera_album = R.string.add_photo_camera_album;
    	public static final int add_photo_avatar = R.string.add_photo_avatar;
    	public static final int backed_up = R.string.backed_up;
    	public static final int updated = R.string.updated;
    	public static final int deleted = R.string.deleted;
    	public static final int contact = R.string.contact;
    	/**
    	 * at_time and on_date, like the dateutils_ and time_ strings, may contain format
    	 * arguments. Callers pass the arguments through getString(id, args), and the argument
    	 * count has to match the placeholders in the resource text.
    	 */
    	public static final int at_time = R.string.at_time;
    	public static final int on_date = R.string.on_date;
    	public static final int contacts = R.string.contacts;
    	public static final int Db_text1 = R.string.Db_text1;
    	public static final int added = R.string.added;
    	public static final int Login_notRecognizeText = R.string.Login_notRecognizeText;
    	public static final int app_name = R.string.app_name;
    	public static final int button_login = R.string.button_login;
    	public static final int button_signup = R.string.button_signup;
    	public static final int account_msisdn_subtitle = R.string.account_msisdn_subtitle;
    	public static final int account_username_hint = R.string.account_username_hint;
    	public static final int account_passcode_hint = R.string.account_passcode_hint;
    	public static final int autosync_off_notification_text = R.string.autosync_off_notification_text;
    	public static final int ui_activity_authenticating_waiting = R.string.ui_activity_authenticating_waiting;
    	public static final int locale_UK = R.string.locale_UK;

    	/**
    	 * message_sending is a literal zero, unlike message_sent and the message_unsent_ variants
    	 * that follow it. Code selecting a status text by delivery outcome therefore has an
    	 * R-backed string for every outcome except sending.
    	 */
    	public static final int message_sending = 0;
    	public static final int message_sent = R.string.message_sent;
    	public static final int message_unsent = R.string.message_unsent;
    	public static final int message_delivered = R.string.message_delivered;
    	public static final int message_unsent_no_service = R.string.message_unsent_no_service;
    	public static final int message_unsent_radio_off = R.string.message_unsent_radio_off;
    	public static final int message_unsent_null_pdu = R.string.message_unsent_null_pdu;
    	public static final int message_unsent_generic_failure = R.string.message_unsent_generic_failure;

    	//dateUtils
    	public static final int dateutils_yesterday = R.string.dateutils_yesterday;
    	public static final int dateutils_last_week = R.string.dateutils_last_week;
    	public static final int dateutils_weeks_ago = R.string.dateutils_weeks_ago;
    	public static final int dateutils_last_month = R.string.dateutils_last_month;
    	public static final int dateutils_months_ago = R.string.dateutils_months_ago;
    	public static final int dateutils_days_ago = R.string.dateutils_days_ago;
    	public static final int dateutils_datetime_prefix = R.string.dateutils_datetime_prefix;
    	public static final int dateutils_today = R.string.dateutils_today;

    /**
     * Indented as if it sat outside string, but it still precedes the closing brace of string, so
     * it is reached as AppResProxy.string.popup_low_battery_restore_failed like its neighbours.
     */
    public static final int popup_low_battery_restore_failed = R.string.popup_low_battery_restore_failed;

    //db
    public static final int error_email_not_valid = R.string.error_email_not_valid;
    public static final int error_login_password_identical = R.string.error_login_password_identical;
    public static final int error_password_rule_2 = R.string.error_password_rule_2;
    public static final int popup_email_already_in_use = R.string.popup_email_already_in_use;
    public static final int error_email_already_in_use = R.string.error_email_already_in_use;
    public static final int error_blank_email = R.string.error_blank_email;
    public static final int error_password_not_same = R.string.error_password_not_same;
    public static final int error_provide_email = R.string.error_provide_email;
    public static final int error_username_empty = R.string.error_username_empty;
    public static final int popup_account_error = R.string.popup_account_error;
    public static final int error_account_msisdn_exist = R.string.error_account_msisdn_exist;
    public static final int error_password_dont_match = R.string.error_password_dont_match;
    public static final int error_password_rules = R.string.error_password_rules;
    public static final int error_creating_account_alreadyexist = R.string.error_creating_account_alreadyexist;
    public static final int error_login_not_found = R.string.error_login_not_found;
    public static final int error_email_password_mismatch = R.string.error_email_password_mismatch;
    public static final int error_email_password_mismatch_no_retry = R.string.error_email_password_mismatch_no_retry;
    public static final int error_email_not_found = R.string.error_email_not_found;
    public static final int error_password_empty = R.string.error_password_empty;
    public static final int error_invalid_pin_code = R.string.error_invalid_pin_code;
    public static final int error_login_msisdn_dont_match = R.string.error_login_msisdn_dont_match;
    public static final int error_login_msisdn_not_registered = R.string.error_login_msisdn_not_registered;
    public static final int error_no_email = R.string.error_no_email;
    public static final int error_no_validated_email = R.string.error_no_validated_email;

	/**
	 * The error_voda_ fields are named after service error codes, which stay in the names exactly
	 * as they stand. A caller mapping a returned code to a message picks the field by that code,
	 * and a code without a field here has no dedicated text.
	 */
	public static final int error_voda_POL2740001 = R.string.error_voda_POL2740001;
	public static final int error_voda_POL2740002 = R.string.error_voda_POL2740002;
	public static final int error_voda_POL2742011 = R.string.error_voda_POL2742011;
	public static final int error_voda_POL2742056 = R.string.error_voda_POL2742056;
	public static final int error_voda_POL2742057 = R.string.error_voda_POL2742057;
	public static final int error_voda_POL2742058 = R.string.error_voda_POL2742058;
	public static final int error_voda_POL2742059 = R.string.error_voda_POL2742059;
	public static final int error_voda_POL2745007 = R.string.error_voda_POL2745007;
	public static final int error_voda_POL2746001 = R.string.error_voda_POL2746001;
	public static final int error_voda_POL4112003 = R.string.error_voda_POL4112003;
	/**
	 * error_voda_POL4112003 has two variants with suffixes, _web_federated and _vanilla, each
	 * copying its own R string. The caller chooses the variant, so one server code can produce
	 * three different texts.
	 */
	public static final int error_voda_POL4112003_web_federated = R.string.error_voda_POL4112003_web_federated;
	public static final int error_voda_POL4112003_vanilla = R.string.error_voda_POL4112003_vanilla;
	public static final int error_voda_POL4123 = R.string.error_voda_POL4123;
	public static final int error_voda_POL4134 = R.string.error_voda_POL4134;
	public static final int error_voda_POL4144 = R.string.error_voda_POL4144;
	public static final int error_voda_POL4147 = R.string.error_voda_POL4147;
	public static final int error_voda_POL4149 = R.string.error_voda_POL4149;
	public static final int error_voda_POL4150 = R.string.error_voda_POL4150;
	public static final int error_voda_POL4151 = R.string.error_voda_POL4151;
	public static final int error_voda_POL4152 = R.string.error_voda_POL4152;
	public static final int error_voda_POL4153 = R.string.error_voda_POL4153;
	public static final int error_voda_POL4154 = R.string.error_voda_POL4154;
	public static final int error_voda_SVC0001 = R.string.error_voda_SVC0001;
	public static final int error_voda_SVC2741001 = R.string.error_voda_SVC2741001;
	public static final int error_voda_SVC2741002 = R.string.error_voda_SVC2741002;
	public static final int error_voda_SVC2741003 = R.string.error_voda_SVC2741003;
	public static final int error_voda_SVC2741004 = R.string.error_voda_SVC2741004;
	public static final int error_voda_SVC2741005 = R.string.error_voda_SVC2741005;
	public static final int error_voda_SVC2741007 = R.string.error_voda_SVC2741007;
	public static final int error_voda_SVC2741008 = R.string.error_voda_SVC2741008;
	public static final int error_voda_SVC2741009 = R.string.error_voda_SVC2741009;
	public static final int error_voda_SVC2741012 = R.string.error_voda_SVC2741012;
	public static final int error_voda_SVC2741013 = R.string.error_voda_SVC2741013;
	public static final int error_voda_SVC2743 = R.string.error_voda_SVC2743;
	public static final int error_voda_SVC2743001 = R.string.error_voda_SVC2743001;
	public static final int error_voda_POL2741001 = R.string.error_voda_POL2741001;
	public static final int error_msisdn_not_vf = R.string.error_msisdn_not_vf;
	public static final int error_tc_not_checked = R.string.error_tc_not_checked;
	public static final int error_missing_parameter = R.string.error_missing_parameter;
	public static final int error_pin_not_valid = R.string.error_pin_not_valid;
	public static final int error_voda_SVC2740006 = R.string.error_voda_SVC2740006;
	public static final int error_voda_SVC0002 = R.string.error_voda_SVC0002;
	public static final int error_voda_POL5121 = R.string.error_voda_POL5121;
	public static final int error_voda_POL4131005 = R.string.error_voda_POL4131005;
	public static final int error_voda_POL4131006 = R.string.error_voda_POL4131005;

	/**
	 * General error strings follow the code-named ones. They copy R.string entries named like the
	 * fields, with spellings such as error_APN_uncorrect kept as they stand, since renaming a
	 * field also means renaming the resource on the right-hand side.
	 */
	public static final int error_system = R.string.error_system;
	public static final int error_server_not_responding = R.string.error_server_not_responding;
	public static final int error_number_not_valid = R.string.error_number_not_valid;
	public static final int error_no_user_in_session = R.string.error_no_user_in_session;
	public static final int error_object_not_found = R.string.error_object_not_found;
	public static final int error_system_msisdn_missing = R.string.error_system_msisdn_missing;
	public static final int error_wrong_credential = R.string.error_wrong_credential;
	public static final int error_wrong_parameter = R.string.error_wrong_parameter;
	public static final int error_unsuccess_no_retry = R.string.error_unsuccess_no_retry;
	public static final int error_expire_token = R.string.error_expire_token;
	public static final int error_creating_snapshot = R.string.error_creating_snapshot;
	public static final int error_snapshot_not_found = R.string.error_snapshot_not_found;
	public static final int error_no_certificate = R.string.error_no_certificate;
	public static final int error_device_not_compliant = R.string.error_device_not_compliant;
	public static final int error_unknown_error = R.string.error_unknown_error;
	public static final int error_service_not_available = R.string.error_service_not_available;
	public static final int error_APN_uncorrect = R.string.error_APN_uncorrect;
	public static final int error_msisdn_dont_match_current = R.string.error_msisdn_dont_match_current;
	public static final int error_web_service_no_connector = R.string.error_web_service_no_connector;
	public static final int error_invalid_token = R.string.error_invalid_token;
    public static final int error_contacting_remote = R.string.error_contacting_remote;
    public static final int error_invalid_session= R.string.error_invalid_session;
    public static final int error_email_not_verify = R.string.error_email_not_verify;

    public static final int message_authentification_failed = R.string.message_authentification_failed;

	    public static final int faq_view_vodafone_url = R.string.faq_view_vodafone_url;

	    public static final int faq_title = R.string.faq_title;

	    public static final int heading_forgot_password = R.string.heading_forgot_password;
	    public static final int forget_password_txt = R.string.forget_password_txt;

	    /**
	     * Popup texts for network, snapshot, account and migration cases.
	     * popup_network_error_reg_ko and popup_network_error_reg_ok are distinct strings, so a
	     * caller must choose between them based on the registration state it already holds.
	     */
	    public static final int popup_3g_unavailable = R.string.popup_3g_unavailable;
	    public static final int popup_title_forget_Password = R.string.popup_title_forget_Password;
	    public static final int popup_internal_error = R.string.popup_internal_error;
	    public static final int popup_snapshot_create_success = R.string.popup_snapshot_create_success;
	    public static final int popup_snapshot_restore_success = R.string.popup_snapshot_restore_success;
	    public static final int popup_snapshot_restore_failed = R.string.popup_snapshot_restore_failed;
	    public static final int popup_confirm_snapshot = R.string.popup_confirm_snapshot;
	    public static final int popup_confirm_restore_snapshot = R.string.popup_confirm_restore_snapshot;
	    public static final int popup_title_account_exist = R.string.popup_title_account_exist;
	    public static final int popup_account_blocked = R.string.popup_account_blocked;
	    public static final int popup_id_not_found = R.string.popup_id_not_found;
	    public static final int popup_migration_period_over  = R.string.popup_migration_period_over;
	    public static final int popup_network_error_reg_ko = R.string.popup_network_error_reg_ko;
	    public static final int popup_network_error_reg_ok = R.string.popup_network_error_reg_ok;
	    public static final int popup_account_already_exists = R.string.popup_account_already_exists;
	    public static final int popup_account_locked = R.string.popup_account_locked;
	    public static final int popup_vanilla_user = R.string.popup_vanilla_user;
	    public static final int login_forgot_passcode = R.string.login_forgot_passcode;

	    public static final int login_forgot_passcode_not_sent = R.string.login_forgot_passcode_not_sent;
	    public static final int login_new_phone = R.string.login_new_phone;

	    /**
	     * Notification strings. notification_database_client_full and
	     * notification_database_server_full are literal zeros, whereas popup_database_client_full
	     * and popup_database_server_full further down copy R strings.
	     */
	    public static final int notification_report_title = R.string.notification_report_title;
	    public static final int notification_cannotsyncschedule_text = R.string.notification_cannotsyncschedule_text;
	    public static final int notification_report_text_contacts_backed_up = R.string.notification_report_text_contacts_backed_up;
	    public static final int notification_report_text_open_for_more_details = R.string.notification_report_text_open_for_more_details;
	    public static final int notification_report_text_last_sync_datetime = R.string.notification_report_text_last_sync_datetime;
	    public static final int notification_account_db_change_add = R.string.notification_account_db_change_add;
	    public static final int notification_account_db_change_del = R.string.notification_account_db_change_del;
	    public static final int notification_database_client_full = 0;
	    public static final int notification_database_server_full = 0;
	    public static final int notification_no_connection_title = R.string.notification_no_connection_title;
	    public static final int notification_reminder_text = R.string.notification_reminder_text;
	    public static final int notification_reminder_title = R.string.notification_reminder_title;
	    public static final int signup_email_group_send = R.string.signup_email_group_send;
	    public static final int signup_email_conf_send = R.string.signup_email_conf_send;
	    public static final int popup_email_title = R.string.popup_email_title;
	    public static final int popup_email_text = R.string.popup_email_text;
	    public static final int shutdowntext = R.string.shutdowntext;
	    public static final int sign_text = R.string.sign_text;
	    public static final int popup_phonenumber_not_valid = R.string.popup_phonenumber_not_valid;
	    public static final int code_sent = R.string.code_sent;
	    public static final int sms_code_send = R.string.sms_code_send;
	    public static final int popup_password_sent_byemail = R.string.popup_password_sent_byemail;
	    public static final int popup_password_sent_bysms = R.string.popup_password_sent_bysms;

	    public static final int popup_confirm_account = R.string.popup_confirm_account;
	    public static final int popup_confirmation_genrate_password_email = R.string.popup_confirmation_genrate_password_email;
	    public static final int popup_confirmation_genrate_password_sms = R.string.popup_confirmation_genrate_password_sms;
	    public static final int popup_confirm_password = R.string.popup_confirm_password;
	    public static final int popup_network_issue = R.string.popup_network_issue;
	    public static final int popup_snapshot_sync_in_progress = R.string.popup_snapshot_sync_in_progress;
	    public static final int popup_snapshot_restore_in_progress = R.string.popup_snapshot_restore_in_progress;
	    public static final int popup_no_sim = R.string.popup_no_sim;
	    public static final int closepopuptitle = R.string.closepopuptitle;
	    public static final int closepopuptext = R.string.closepopuptext;
	    public static final int popup_please_migrate = R.string.popup_please_migrate;

	    public static final int popup_roaming = R.string.popup_roaming;
	    public static final int popup_network_roaming = R.string.popup_network_roaming;
	    public static final int button_cancel = R.string.button_cancel;
	    public static final int button_ok = R.string.button_ok;
	    public static final int ok = R.string.ok;
	    public static final int service_unavailable = R.string.service_unavailable;
	    public static final int service_unavailable_title = R.string.service_unavailable_title;

	    public static final int sync_error_updating_account = R.string.sync_error_updating_account;

	    public static final int title_text_nonadmin = R.string.title_text_nonadmin;
	    public static final int detail_text_nonadmin = R.string.detail_text_nonadmin;
	    public static final int create_opco_account_text = R.string.create_opco_account_text;
	    public static final int loading_text = R.string.loading_text;

	    //sync status notification
	    public static final int service_app_status_started = R.string.service_app_status_started;
	    /**
	     * app_status_blacklisted and popup_user_deactivated both copy
	     * R.string.popup_user_deactivated. They resolve to the same text, and editing that one
	     * resource changes what both fields display.
	     */
	    public static final int app_status_blacklisted = R.string.popup_user_deactivated;
	    public static final int popup_user_deactivated = R.string.popup_user_deactivated;

	    //status center
	    public static final int db_status_title = R.string.db_status_title;

	    //Settings
	    public static final int settings_reminder_15_days= R.string.settings_reminder_15_days;
	    public static final int settings_reminder_off= R.string.settings_reminder_off;

	    public static final int button_yes= R.string.button_yes;
	    public static final int button_no=R.string.button_no;


	    public static final int settings_reminder_30_days= R.string.settings_reminder_30_days;
	    public static final int sync_reminder_header= R.string.sync_reminder_header;
	    public static final int sync_reminder_text= R.string.sync_reminder_text;
	    public static final int sync_reminder_two_weeks= R.string.sync_reminder_two_weeks;
	    public static final int sync_reminder_a_month=R.string.sync_reminder_a_month;
	    public static final int password_sent=R.string.password_sent;

	    public static final int popup_first_use_wifi_activated = R.string.popup_first_use_wifi_activated;
	    public static final int popup_sync_unknown_device = R.string.popup_sync_unknown_device;
	    /**
	     * Two server-address strings, one named for Wi-Fi and one without a suffix. Both are
	     * ordinary string resources, so changing either value needs a resource edit rather than a
	     * code change.
	     */
	    public static final int sync_server_url_wifi = R.string.sync_server_url_wifi;
	    public static final int sync_server_url = R.string.sync_server_url;

	    public static final int settings_title = R.string.settings_title;
	    public static final int settings_autosync_off = R.string.settings_autosync_off;
	    public static final int settings_report_email = R.string.settings_report_email;
	    public static final int settings_report_notification = R.string.settings_report_notification;
	    public static final int settings_report_notification_email = R.string.settings_report_notification_email;
	    public static final int settings_report_off = R.string.settings_report_off;
	    public static final int settings_snapshot_auto_backup = R.string.settings_snapshot_auto_backup;
	    public static final int settings_snapshot_manual_backup = R.string.settings_snapshot_manual_backup;
	    public static final int settings_snapshot_text_last_snapshot_datetime = R.string.settings_snapshot_text_last_snapshot_datetime;


	    public static final int popup_no_network= R.string.popup_no_network;
	    public static final int sync_terminated= R.string.sync_terminated;
	    public static final int popup_sync_interrupted= R.string.popup_sync_interrupted;
	    //sync notifications
	    public static final int popup_network_issue_wifi_auth= R.string.popup_network_issue_wifi_auth;
	    /**
	     * Progress phase strings for a sync run, from connecting and authenticating to finalizing.
	     * sync_receive_item and sync_send_item, like sync_sync_item further down, name per-item
	     * texts.
	     */
	    public static final int sync_authenticating= R.string.sync_authenticating;
	    public static final int sync_intializing= R.string.sync_intializing;
	    public static final int sync_checking_differences= R.string.sync_checking_differences;
	    public static final int sync_receiving= R.string.sync_receiving;
	    public static final int sync_sending= R.string.sync_sending;
	    public static final int sync_sync_suspending= R.string.sync_sync_suspending;
	    public static final int popup_sync_issue= R.string.popup_sync_issue;
	    public static final int sync_connecting= R.string.sync_connecting;
	    public static final int sync_finalizing= R.string.sync_finalizing;
	    public static final int sync_receive_item= R.string.sync_receive_item;
	    public static final int sync_send_item= R.string.sync_send_item;
	    /**
	     * sync_waiting, sync_backup_suspending, sync_restore_suspending and
	     * sync_generic_error_notification are literal zeros. In this class all four equal
	     * message_sending and app_status_roaming.
	     */
	    public static final int sync_waiting= 0;
	    public static final int sync_backup_suspending= 0;
	    public static final int sync_restore_suspending= 0;
	    public static final int sync_generic_error_notification= 0;
	    public static final int sync_renew_token= R.string.sync_renew_token;
	    public static final int sync_token_expires_soon= R.string.sync_token_expires_soon;
	    public static final int sync_forbidden= R.string.sync_forbidden;
	    public static final int sync_cannotrun_lowbattery= R.string.sync_cannotrun_lowbattery;
	    //autosync suspended
	    public static final int sync_suspended= R.string.sync_suspended;
	    public static final int sync_suspended_lowbattery= R.string.sync_suspended_lowbattery;
	    //first use
	    public static final int sync_first_use= R.string.sync_first_use;
	    public static final int sync_first_use_toast= R.string.sync_first_use_toast;
	    //database allocated for the client are full
	    public static final int popup_database_client_full= R.string.popup_database_client_full;

	    public static final int button_send= R.string.button_send;
	    public static final int popup_database_server_full= R.string.popup_database_server_full;
	    //2nd screen new texts
	    public static final int welcome_signup= R.string.welcome_signup;
	    public static final int welcome_login= R.string.welcome_login;
	    public static final int welcome_signup_web_url= R.string.welcome_signup_web_url;

	    //sim swap
	    public static final int sim_swap= R.string.sim_swap;
	    public static final int phone_account_name= R.string.phone_account_name;
	    public static final int phone_label_work= R.string.phone_label_work;
	    public static final int phone_label_mobile= R.string.phone_label_mobile;
	    public static final int phone_label_home= R.string.phone_label_home;

	    public static final int sim_swap_toast= R.string.sim_swap_toast;

	    //urls
	    public static final int vodafone_web_site = R.string.vodafone_web_site;
	    public static final int learnmoreurl = R.string.learnmoreurl;
	    public static final int button_go_to_settings = R.string.button_go_to_settings;
	    public static final int snapshot_manual_backup = R.string.snapshot_manual_backup;
	    public static final int snapshot_auto_backup = R.string.snapshot_auto_backup;

	    public static final int popup_migrate_donotremind = R.string.popup_migrate_donotremind;
	    public static final int popup_migrate_newuser = R.string.popup_migrate_newuser;
	    public static final int popup_migrate_migrateuser = R.string.popup_migrate_migrateuser;

		public static final int update_available_text = R.string.update_available_text;
		public static final int update_critical_text = R.string.update_critical_text;
		public static final int noregistertitle = R.string.noregistertitle;
		public static final int noregistertext = R.string.noregistertext;
		public static final int noregisterbutton_ok = R.string.noregisterbutton_ok;
		public static final int noregsiter_alertbutton_learnmore = R.string.noregsiter_alertbutton_learnmore;
		public static final int noregisterbutton_next = R.string.noregisterbutton_next;
		public static final int contact_deleted = R.string.contact_deleted;

		public static final int update_title = R.string.update_title;
		public static final int restore_snapshot = R.string.restore_snapshot;

		public static final int sync_will_start_soon = R.string.sync_will_start_soon;
		public static final int locale_Spain = R.string.locale_Spain;

		public static final int terms_agreement_auto = R.string.terms_agreement_auto;
		public static final int terms_header = R.string.terms_header;

		/**
		 * locale_ strings, one per country, in addition to locale_UK and locale_Spain declared
		 * earlier. Code reading them all has to name each field, since they are not collected in
		 * an array.
		 */
		public static final int locale_Czechoslovakia = R.string.locale_Czechoslovakia;
		public static final int locale_Australia = R.string.locale_Australia;
		public static final int locale_Albania = R.string.locale_Albania;
		public static final int locale_Austria = R.string.locale_Austria;
		public static final int locale_Bulgaria = R.string.locale_Bulgaria;
		public static final int locale_Croatia = R.string.locale_Croatia;
		public static final int locale_France = R.string.locale_France;
		public static final int locale_Germany = R.string.locale_Germany;
		public static final int locale_Greece = R.string.locale_Greece;
		public static final int locale_Hungary = R.string.locale_Hungary;
		public static final int locale_Iceland = R.string.locale_Iceland;
		public static final int locale_India = R.string.locale_India;
		public static final int locale_Ireland = R.string.locale_Ireland;
		public static final int locale_Italy = R.string.locale_Italy;
		public static final int locale_Malta = R.string.locale_Malta;
		public static final int locale_Netherland = R.string.locale_Netherland;
		public static final int locale_NewZealand = R.string.locale_NewZealand;
		public static final int locale_Portugal = R.string.locale_Portugal;
		public static final int locale_Romania = R.string.locale_Romania;
		public static final int locale_SouthAfrica = R.string.locale_SouthAfrica;
		public static final int locale_Turkey = R.string.locale_Turkey;

		/**
		 * Six names for the sync databases (file, video, photo, sms, contact, event). The array
		 * group below holds related lists, such as databasesToSync, under separate array
		 * resources.
		 */
		public static final int sync_file_db = R.string.sync_file_db;
		public static final int sync_video_db = R.string.sync_video_db;
		public static final int sync_photo_db = R.string.sync_photo_db;
		public static final int sync_sms_db = R.string.sync_sms_db;
		public static final int sync_contact_db = R.string.sync_contact_db;
		public static final int sync_event_db = R.string.sync_event_db;

		public static final int popup_low_battery = R.string.popup_low_battery;
		public static final int status_synced_db_title = R.string.status_synced_db_title;
		public static final int main_partially_sucessful = R.string.main_partially_sucessful;
		public static final int main_last_sync = R.string.main_last_sync;
		public static final int main_last_status = R.string.main_last_status;

		/**
		 * Time-unit strings in singular and plural forms, for example time_one_hour against
		 * time_hours and time_one_year against time_years. Choosing the singular for a count of 1
		 * is left to the caller.
		 */
		public static final int time_hours = R.string.time_hours;
		public static final int time_hours_ago = R.string.time_hours_ago;
		public static final int time_seconds = R.string.time_seconds;
		public static final int time_minutes = R.string.time_minutes;
		public static final int time_min_ago = R.string.time_min_ago;
		public static final int time_one_minute = R.string.time_one_minute;
		public static final int time_one_hour= R.string.time_one_hour;
		public static final int time_one_hour_ago= R.string.time_one_hour_ago;
		public static final int time_years = R.string.time_years;
		public static final int time_one_year = R.string.time_one_year;

	public static final int sync_sync_item = R.string.sync_sync_item;
	public static final int button_resume_sync_positive = R.string.button_resume_sync_positive;
	public static final int button_resume_sync_negative = R.string.button_resume_sync_negative;

	public static final int service_sync_started = R.string.service_sync_started;
	public static final int service_sync_contact = R.string.service_sync_contact;
	public static final int button_sync_now = R.string.button_sync_now;

	public static final int terms_agreement =  R.string.terms_agreement;

	public static final int sync_force_slow_sync = R.string.sync_force_slow_sync;
	public static final int popup_last_sync_failure = R.string.popup_last_sync_failure;
	public static final int last_sync_operation_title = R.string.last_sync_operation_title;
	public static final int status_no_contact_account = R.string.status_no_contact_account;
	public static final int last_sync_operation_contact_deleted = R.string.last_sync_operation_contact_deleted;
	public static final int last_sync_operation_back = R.string.last_sync_operation_back;
	/**
	 * app_status_roaming is a literal zero, while the surrounding last_sync_operation_ and status_
	 * fields copy R strings.
	 */
	public static final int app_status_roaming = 0;

	public static final int button_next = R.string.button_next;

	public static final int button_quit = R.string.button_quit;

	/**
	 * The des_ strings are grouped by the prefix after des_: wel, sync, faq, auth, shot, stg and
	 * client. Each copies the R string of the same name, so a new one needs both a resource and a
	 * field here.
	 */
	public static final int des_wel_screen_show_splash = R.string.des_wel_screen_show_splash;
	public static final int des_sync_show_screen_logged_in = R.string.des_sync_show_screen_logged_in;
	public static final int des_faq_screen_show_faq = R.string.des_faq_screen_show_faq;
	public static final int des_faq_screen_show_faq_list = R.string.des_faq_screen_show_faq_list;
	public static final int des_network_unavailability = R.string.des_network_unavailability;
	public static final int des_wel_show_welcome_screen = R.string.des_wel_show_welcome_screen;
	public static final int des_wel_show_tellmemore_screen = R.string.des_wel_show_tellmemore_screen;
	public static final int des_wel_client_start = R.string.des_wel_client_start;
	public static final int des_wel_client_cleaned = R.string.des_wel_client_cleaned;
	public static final int des_wel_client_locked = R.string.des_wel_client_locked;
	public static final int des_wel_client_nosim = R.string.des_wel_client_nosim;
	public static final int des_wel_client_novfsim = R.string.des_wel_client_novfsim;
	public static final int des_wel_client_not_supported_opco = R.string.des_wel_client_not_supported_opco;

	public static final int des_auth_show_screen_enter_msisdn = R.string.des_auth_show_screen_enter_msisdn;
	public static final int des_auth_show_login_screen = R.string.des_auth_show_login_screen;
	public static final int des_auth_show_screen_signup = R.string.des_auth_show_screen_signup;
	public static final int des_auth_client_cleaned = R.string.des_auth_client_cleaned;

	public static final int des_shot_screen_show_snapshots = R.string.des_shot_screen_show_snapshots;
	public static final int des_shot_get_snapshots = R.string.des_shot_get_snapshots;
	public static final int des_stg_screen_show_settings  = R.string.des_stg_screen_show_settings;
	public static final int des_stg_screen_show_reminder = R.string.des_stg_screen_show_reminder;

	public static final int des_wel_call_check_version = R.string.des_wel_call_check_version;
	public static final int des_sync_call_sync_authentication = R.string.des_sync_call_sync_authentication;
	public static final int des_auth_call_validate_user = R.string.des_auth_call_validate_user;
	public static final int des_auth_call_prepare_account = R.string.des_auth_call_prepare_account;
	public static final int des_auth_call_migrate_account = R.string.des_auth_call_migrate_account;
	public static final int des_auth_call_discover_user = R.string.des_auth_call_discover_user;
	public static final int des_auth_call_add_email = R.string.des_auth_call_add_email;
	public static final int des_auth_call_signup = R.string.des_auth_call_signup;
	public static final int des_auth_call_signup_opco = R.string.des_auth_call_signup_opco;
	public static final int des_auth_call_send_pin = R.string.des_auth_call_send_pin;
	public static final int des_auth_call_login = R.string.des_auth_call_login;
	public static final int des_auth_call_forgot_password = R.string.des_auth_call_forgot_password;
	public static final int des_auth_validation_login = R.string.des_auth_validation_login;
	public static final int des_auth_validation_provided_msisdn = R.string.des_auth_validation_provided_msisdn;
	public static final int des_auth_validation_signup = R.string.des_auth_validation_signup;
	public static final int des_auth_validation_user_fail = R.string.des_auth_validation_user_fail;

	public static final int des_shot_call_restore_snapshot = R.string.des_shot_call_restore_snapshot;
	public static final int des_shot_call_create_snapshot = R.string.des_shot_call_create_snapshot;

	public static final int des_stg_call_set_reminder = R.string.des_stg_call_set_reminder;

	public static final int des_wel_click_tell_more = R.string.des_wel_click_tell_more;

	public static final int des_wel_click_update_optional = R.string.des_wel_click_update_optional;
	public static final int des_wel_click_update_optional_skipped = R.string.des_wel_click_update_optional_skipped;
	public static final int des_wel_click_update_madatory= R.string.des_wel_click_update_madatory;

	public static final int des_auth_click_send_msisdn= R.string.des_auth_click_send_msisdn;
	public static final int des_auth_click_add_email= R.string.des_auth_click_add_email;
	public static final int des_auth_click_signup= R.string.des_auth_click_signup;
	public static final int des_auth_click_forgot_password= R.string.des_auth_click_forgot_password;
	public static final int des_auth_click_forgot_password_cancel= R.string.des_auth_click_forgot_password_cancel;
	public static final int des_auth_click_forgot_password_send= R.string.des_auth_click_forgot_password_send;
	public static final int des_auth_click_send_pin= R.string.des_auth_click_send_pin;
	public static final int des_auth_click_login= R.string.des_auth_click_login;
	public static final int des_auth_click_show_password= R.string.des_auth_click_show_password;
	public static final int des_auth_click_tell_more_continue= R.string.des_auth_click_tell_more_continue;
	public static final int des_auth_click_continue= R.string.des_auth_click_continue;
	public static final int des_auth_click_view_tc= R.string.des_auth_click_view_tc;
	public static final int des_faq_click_more_information= R.string.des_faq_click_more_information;
	public static final int des_faq_click_terms_conditions = R.string.des_faq_click_terms_conditions;
	public static final int des_faq_click_faq_item= R.string.des_faq_click_faq_item;
	public static final int des_faq_click_faq_list= R.string.des_faq_click_faq_list;
	public static final int des_faq_click_faq_context= R.string.des_faq_click_faq_context;

	public static final int des_shot_click_create_snapshot= R.string.des_shot_click_create_snapshot;
	public static final int des_shot_click_restore_snapshot= R.string.des_shot_click_restore_snapshot;

	public static final int des_sync_click_start_sync= R.string.des_sync_click_start_sync;
	public static final int des_sync_click_stop_sync= R.string.des_sync_click_stop_sync;
	public static final int des_sync_click_automatic_sync= R.string.des_sync_click_automatic_sync;

	public static final int des_stg_click_settings_context  = R.string.des_stg_click_settings_context;
	public static final int des_stg_click_reminder_enabled= R.string.des_stg_click_reminder_enabled;
	public static final int des_stg_click_reminder_interval= R.string.des_stg_click_reminder_interval;
	public static final int des_stg_click_reminder_subcontext= R.string.des_stg_click_reminder_subcontext;


	public static final int des_sync_auto_sync_trigger= R.string.des_sync_auto_sync_trigger;

	/**
	 * des_client_minimized, des_client_closed and des_client_resume complete the client group.
	 * Their names describe app lifecycle states, but the fields only carry string identifiers.
	 */
	public static final int des_client_minimized  = R.string.des_client_minimized;
	public static final int des_client_closed  = R.string.des_client_closed;
	public static final int des_client_resume  = R.string.des_client_resume;

	public static final int main_backup = R.string.main_backup;
	public static final int main_partial_sync_status = R.string.main_partial_sync_status;

	public static final int des_sync_click_stop_sync_confirm= R.string.des_sync_click_stop_sync_confirm;
	public static final int des_sync_click_stop_sync_cancel= R.string.des_sync_click_stop_sync_cancel;

	public static final int des_sync_click_sync_context= R.string.des_sync_click_sync_context;

	public static final int des_sync_client_finish_sync= R.string.des_sync_client_finish_sync;
	public static final int des_sync_summary= R.string.des_sync_summary;

	public static final int service_sync_label = R.string.service_sync_label;

	public static final int login_disclaimer = R.string.login_disclaimer;

	/**
	 * failed and partial are short status strings. main_partially_sucessful and
	 * main_partial_sync_status are separate resources, so the same status can be worded
	 * differently in different places.
	 */
	public static final int failed = R.string.failed;
	public static final int partial = R.string.partial;
	public static final int popup_email_missing = R.string.popup_email_missing;
	public static final int popup_error_title = R.string.popup_error_title;
	public static final int popup_forgot_passcode_not_sent = R.string.popup_forgot_passcode_not_sent;
	public static final int popup_forgot_passcode_sent = R.string.popup_forgot_passcode_sent;
	public static final int popup_pin_send_sms = R.string.popup_pin_send_sms;
	public static final int popup_renew_token_forbidden_error = R.string.popup_renew_token_forbidden_error;
	public static final int reset_password_succes = R.string.reset_password_succes;
	public static final int splash_federated_account_not_supported = R.string.splash_federated_account_not_supported;
	public static final int splash_mccmnc_timeout_text = R.string.splash_mccmnc_timeout_text;
	public static final int splash_vanilla_account_not_supported = R.string.splash_vanilla_account_not_supported;
	public static final int splash_version = R.string.splash_version;
	public static final int stop_sync = R.string.stop_sync;

		}

	/**
	 * Array resource identifiers, read with Resources.getStringArray or obtainTypedArray. Some
	 * Java names differ from their resource names: main_menu_order copies R.array.mainMenuOrder,
	 * setting_main_menu_order copies settingMainMenuOrder and settings_option_menu_order copies
	 * settingsOptionMenuOrder.
	 */
	public class array {
   		public static final int vodafone_codes = R.array.vodafone_codes;
	    public static final int vodafone_tc_codes = R.array.vodafone_tc_codes;
	    public static final int main_menu_order = R.array.mainMenuOrder;
	    public static final int setting_main_menu_order = R.array.settingMainMenuOrder;
	    public static final int settings_option_menu_order = R.array.settingsOptionMenuOrder;
	    /**
	     * faq_content_answers and faq_content_questions are two arrays. If code pairs them by
	     * index, the i-th question matches the i-th answer only while both resources keep the same
	     * length and order.
	     */
	    public static final int faq_content_answers = R.array.faq_content_answers;
	    public static final int faq_content_questions = R.array.faq_content_questions;
	    public static final int databasesSelectedForSync = R.array.databasesSelectedForSync;
	    public static final int databasesSelectedForAutoSync = R.array.databasesSelectedForAutoSync;
	    public static final int databasesSelectedForBackup = R.array.databasesSelectedForBackup;
	    public static final int databasesSelectedForRestore = R.array.databasesSelectedForRestore;
	    public static final int databasesForAutoSync = R.array.databasesForAutoSync;
	    public static final int databasesForContactAutoSync = R.array.databasesForContactAutoSync;
	    public static final int databasesToSync = R.array.databasesToSync;
	    public static final int databasesToBackup = R.array.databasesToBackup;
	    public static final int databasesToRestore = R.array.databasesToRestore;
	    public static final int databasesForFirstSync = R.array.databasesForFirstSync;
	    public static final int databasesForContactSan = R.array.databasesForContactSan;
	    /**
	     * The SyncModes arrays sit beside the database list arrays with similar stems, such as
	     * databasesToSync and databasesSyncSyncModes. Any pairing between them by position is kept
	     * only by the contents of the array resources.
	     */
	    public static final int databasesSyncSyncModes = R.array.databasesSyncSyncModes;
	    public static final int databasesBackupSyncModes = R.array.databasesBackupSyncModes;
	    public static final int databasesRestoreSyncModes = R.array.databasesRestoreSyncModes;
	    public static final int databasesAutoSyncSyncModes = R.array.databasesAutoSyncSyncModes;
	    public static final int databasesFirstSyncSyncModes = R.array.databasesFirstSyncSyncModes;
	    public static final int databasesContactAutoSyncSyncModes = R.array.databasesContactAutoSyncSyncModes;
	}

	/**
	 * Style resource identifiers for two typing-filter animations, one named for restore.
	 */
	public class style {
		public static final int Animation_TypingFilter = R.style.Animation_TypingFilter;
		public static final int Animation_TypingFilterRestore = R.style.Animation_TypingFilterRestore;
	}

	/**
	 * Drawable resource identifiers. The dial button drawables, ic_dial_number, the picto_
	 * pictures, the 24-pixel icons and the avatar_default_man variants are literal zeros; the rest
	 * copy R.drawable.
	 */
	public class drawable {
		public static final int btn_dial_textfield = 0;
		public static final int btn_dial_textfield_active = 0;
		public static final int btn_dial_delete = 0;
		public static final int btn_dial_delete_active = 0;
		public static final int ic_dial_number = 0;
		public static final int ic_menu_sync = R.drawable.ic_menu_sync;
		public static final int icon_phone = R.drawable.icon_phone;
		public static final int illus_contacts = R.drawable.illus_contacts;
		public static final int illus_settings = R.drawable.illus_settings;
		public static final int arrow_extended2 = R.drawable.arrow_extended2;
		public static final int arrow_close2 = R.drawable.arrow_close2;
		/**
		 * The four icon_status_bar fields copy differently named drawables
		 * (ic_statusbar_notif_sync, _other, _warning, _sync_grey), so searching the resources
		 * under the Java name finds nothing.
		 */
		public static final int icon_status_bar = R.drawable.ic_statusbar_notif_sync;
		public static final int icon_status_bar_other = R.drawable.ic_statusbar_notif_other;
		public static final int icon_status_bar_warning = R.drawable.ic_statusbar_notif_warning;
		public static final int icon_status_bar_grey = R.drawable.ic_statusbar_notif_sync_grey;
		public static final int picto_avatar_library = 0;
		public static final int picto_take_picture = 0;
		public static final int picto_photos_contact = 0;
		public static final int illus_faq = R.drawable.illus_faq;
		public static final int icon_mobile_24 = 0;
		public static final int icon_home_24 = 0;
		public static final int icon_mail_24 = 0;
		public static final int icon_work_24 = 0;
		public static final int avatar_default_man = 0;
		public static final int avatar_default_man_60 = 0;
		public static final int avatar_default_man_128 = 0;
		public static final int avatar_default_man_thumbnail = 0;
	}

	/**
	 * Menu resource identifier for MenuInflater.inflate. Item ids inside this menu are the menu_
	 * fields in id.
	 */
	public static class menu {
	    public static final int main = R.menu.main;
	    }

	/**
	 * An empty group with no raw resource constants.
	 */
	public class raw {
    }

	/**
	 * Font asset file names, not resource ids. getFont prefixes them with fonts/, so font_roboto
	 * resolves to assets/fonts/Roboto-Regular.ttf. The three names fit the three cache slots of
	 * getFont exactly.
	 */
	public static final class font {
		public static final String font_roboto = "Roboto-Regular.ttf";
		public static final String font_roboto_bold = "Roboto-Bold.ttf";
		public static final String font_roboto_italic = "Roboto-Italic.ttf";
	}

	/**
	 * XML resource identifiers, read for example through Resources.getXml. apns and
	 * excluded_account_for_edition are literal zeros, unlike the other six fields.
	 */
	public class xml {
		public static final int account = R.xml.account;
		public static final int excluded_account = R.xml.excluded_account;
		public static final int activityfactory = R.xml.activityfactory;
		public static final int servicefactory = R.xml.servicefactory;
		public static final int device_compliance = R.xml.device_compliance;
		public static final int apns = 0;
		public static final int excluded_account_for_edition = 0;
		public static final int auto_login_failed_factory = R.xml.auto_login_failed_factory;
	}

	/**
	 * Attribute indexes for custom views. Each value is a position inside the matching styleable_
	 * array declared below, used with the TypedArray returned by obtainStyledAttributes, for
	 * example getDrawable(AppResProxy.styleable.TabItem_bckNormal).
	 */
	public class styleable {
		 // TabItem
	    public static final int TabItem_bckNormal = R.styleable.TabItem_bckNormal;
	    public static final int TabItem_bckSelected = R.styleable.TabItem_bckSelected;
	    public static final int TabItem_bckPressed = R.styleable.TabItem_bckPressed;
	    public static final int TabItem_textColorNormal = R.styleable.TabItem_textColorNormal;
	    public static final int TabItem_textColorSelected = R.styleable.TabItem_textColorSelected;
	    public static final int TabItem_textColorPressed = R.styleable.TabItem_textColorPressed;
	    public static final int TabItem_tag = R.styleable.TabItem_tag;
	    public static final int TabItem_leftMargin = R.styleable.TabItem_leftMargin;
	    public static final int TabItem_rightMargin = R.styleable.TabItem_rightMargin;
	    public static final int TabItem_activity = R.styleable.TabItem_activity;
	    public static final int TabItem_selected = R.styleable.TabItem_selected;
	    public static final int TabItem_font = R.styleable.TabItem_font;

	    // BDrawableButton
	    public static final int BDrawableButton_srcCenterOn = R.styleable.BDrawableButton_srcCenterOn;
	    public static final int BDrawableButton_srcRightOn = R.styleable.BDrawableButton_srcRightOn;
	    public static final int BDrawableButton_srcLeftOn = R.styleable.BDrawableButton_srcLeftOn;
	    public static final int BDrawableButton_srcCenterOff = R.styleable.BDrawableButton_srcCenterOff;
	    public static final int BDrawableButton_srcRightOff = R.styleable.BDrawableButton_srcRightOff;
	    public static final int BDrawableButton_srcLeftOff = R.styleable.BDrawableButton_srcLeftOff;
	    public static final int BDrawableButton_srcCenterClicked = R.styleable.BDrawableButton_srcCenterClicked;
	    public static final int BDrawableButton_srcRightClicked = R.styleable.BDrawableButton_srcRightClicked;
	    public static final int BDrawableButton_srcLeftClicked = R.styleable.BDrawableButton_srcLeftClicked;

	    // BImageButton
	    public static final int BImageButton_srcOn = R.styleable.BImageButton_srcOn;
	    public static final int BImageButton_srcOff = R.styleable.BImageButton_srcOff;
	    public static final int BImageButton_srcClicked = R.styleable.BImageButton_srcClicked;
	    public static final int BImageButton_srcOnChecked = R.styleable.BImageButton_srcOnChecked;
	    public static final int BImageButton_srcOffChecked = R.styleable.BImageButton_srcOffChecked;
	    public static final int BImageButton_srcClickedChecked = R.styleable.BImageButton_srcClickedChecked;

	    // BNavBar
	    public static final int BNavBar_buttonLeft = R.styleable.BNavBar_buttonLeft;
	    public static final int BNavBar_buttonRight = R.styleable.BNavBar_buttonRight;
	    public static final int BNavBar_textCenter = R.styleable.BNavBar_textCenter;
	    public static final int BNavBar_animation = R.styleable.BNavBar_animation;

	    // ButtonGridLayout
	    public static final int ButtonGridLayout_columns = R.styleable.ButtonGridLayout_columns;

	    // MyTextView
	    public static final int MyTextView_fontName = R.styleable.MyTextView_fontName;
	    // MyListView
	    public static final int MyListView_bckg_default = R.styleable.MyListView_bckg_default;
	    public static final int MyListView_bckg_selected = R.styleable.MyListView_bckg_selected;
	    public static final int MyListView_bckg_pressed = R.styleable.MyListView_bckg_pressed;
	    public static final int MyListView_dividerColor = R.styleable.MyListView_dividerColor;

	    // StatusBar
	    public static final int StatusBar_titleText = R.styleable.StatusBar_titleText;

	    // ToolbarWidget
	    public static final int ToolbarWidget_bckDrawable = R.styleable.ToolbarWidget_bckDrawable;
	    public static final int ToolbarWidget_sepLeftCorner = R.styleable.ToolbarWidget_sepLeftCorner;
	    public static final int ToolbarWidget_sepRightCorner = R.styleable.ToolbarWidget_sepRightCorner;
	    public static final int ToolbarWidget_sepTopCorner = R.styleable.ToolbarWidget_sepTopCorner;
	    public static final int ToolbarWidget_sepBottomCorner = R.styleable.ToolbarWidget_sepBottomCorner;
	    public static final int ToolbarWidget_sepColor = R.styleable.ToolbarWidget_sepColor;

	    // MyRadioButton
	    public static final int MyRadioButton_tabMode = R.styleable.MyRadioButton_tabMode;

	    // BubbleTextView
	    public static final int BubbletextView_bckColor = R.styleable.BubbleTextView_bckColor;
	}

	/**
	 * Prefix written in front of each getFont log message, for example TAG + "getFont, invalid
	 * context" prints AppResProxy - getFont, invalid context under the fixed log tag.
	 */
	private static final String TAG = "AppResProxy - ";

    /** Number of available fonts*/
    private static final int NB_FONT = 3;

    /**
     * Attribute arrays passed to Context.obtainStyledAttributes together with the view's
     * AttributeSet. The resulting TypedArray is read with the index constants in styleable for the
     * same view, and should be recycled by the caller once read.
     */
    public static final int[] styleable_TabItem = R.styleable.TabItem;
    public static final int[] styleable_BDrawableButton = R.styleable.BDrawableButton;
    public static final int[] styleable_BImageButton = R.styleable.BImageButton;
    public static final int[] styleable_BNavBar = R.styleable.BNavBar;
    public static final int[] styleable_ButtonGridLayout = R.styleable.ButtonGridLayout;
    public static final int[] styleable_MyTextView = R.styleable.MyTextView;
    public static final int[] styleable_MyListView = R.styleable.MyListView;
    public static final int[] styleable_StatusBar = R.styleable.StatusBar;
    public static final int[] styleable_ToolbarWidget = R.styleable.ToolbarWidget;
    public static final int[] styleable_MyRadioButton = R.styleable.MyRadioButton;
    public static final int[] styleable_BubbleTextView = R.styleable.BubbleTextView;

    /** Array of all the known font name of the application*/
    private static String[] arrayFontStr = new String[NB_FONT];

    /** Table of Typeface which matches the array of font name*/
    private static Typeface[] arrayFont = new Typeface[NB_FONT];

	/**
	 * Get font handling cache mechanism
	 * @param a_Context context used to load the font asset
	 * @param a_strFontName name of font to use
	 * @return Font requested
	 */
	public static Typeface getFont(Context a_Context, String a_strFontName) {
		// The cache lives in two parallel static arrays: slot i of the name array holds the font
		// name whose Typeface sits in slot i of the font array. retFont stays null for every
		// rejected or failed request.
		Typeface retFont = null;

        // A null context ends the call before any cache lookup, because loading needs a context's
        // AssetManager. A font cached earlier is therefore not returned here either.
        if (a_Context == null) {
	        if (AppConfig.DEBUG) {
	                Log.d("VODAFONEBACKUP", TAG + "getFont, invalid context");
	        }
        	return retFont;
        }

        // A null name and an empty name are both rejected with null and the same log text. The
        // length check must follow the null check, since calling length() on null would throw.
        if (a_strFontName == null) {
    		if (AppConfig.DEBUG) {
	            Log.d("VODAFONEBACKUP", TAG + "getFont, unknown font");
    		}
    		return retFont;
        }

        if (0 == a_strFontName.length()) {
    		if (AppConfig.DEBUG) {
    			Log.d("VODAFONEBACKUP", TAG + "getFont, unknown font");
    		}
    		return retFont;
        }

    	// Slots fill in order 0, 1, 2, so the first null name marks the end of the used slots.
    	// With two fonts cached, the scan compares slots 0 and 1, stops at slot 2 and leaves i at
    	// 2.
    	int i = 0;
		while (i < arrayFontStr.length && arrayFontStr[i] != null) {
			// compareTo returning 0 means an exact, case-sensitive match, so "roboto-regular.ttf"
			// does not reuse the slot of "Roboto-Regular.ttf" and takes a slot of its own.
			if (a_strFontName.compareTo(arrayFontStr[i]) == 0) {
				retFont = arrayFont[i];
				return retFont;
			}
			i++;
		}

		// Every cache slot already holds another font
		if (i >= arrayFont.length) {
			// With all three slots taken by other names, i ends at 3 and the request returns null.
			// Nothing is evicted, so a fourth distinct name gets null on every call.
			return retFont;
		}

	    // The path is fonts/ plus the given name, relative to the assets root. Requesting
	    // "Roboto-Bold.ttf" with slots 0 and 1 already used loads assets/fonts/Roboto-Bold.ttf
	    // into slot 2.
	    arrayFont[i] = Typeface.createFromAsset(a_Context.getAssets(), "fonts/" + a_strFontName);
	    // The name is recorded only after a non-null Typeface is stored, so the scan never matches
	    // a name whose font slot is empty. Later calls for the same name return slot i without
	    // reading the asset again.
	    if (null != arrayFont[i]) {
	    	retFont = arrayFont[i];
	    	arrayFontStr[i] = a_strFontName;
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "init, font = " + a_strFontName);
			}
			return retFont;
	    } else {
			// On a null result the name slot stays null, so the next request for any new name uses
			// this slot again and a failed name is retried on each call.
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "init, unknown font = " + a_strFontName);
			}
	    }
		// Reached only when loading gave null, so the result here is null.
		return retFont;
	}
}
