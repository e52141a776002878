/*
 * Shows the FAQ as an expandable list in which each question is a group and its answer is the
 * single child. onCreate builds both lists from string array resources and hands them to an inner
 * adapter that draws each question row with its own open or closed arrow. It also places the
 * list's group indicator from the screen width. Clicks on a question, and each resume of the
 * screen, are reported through SmapiLog when AppConfig.ENABLE_SMAPI is set.
 */
package com.dalvato.vodafoneaddressbookbackup;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity allow showing and navigating between the FAQ
 * 
 */
public class FAQActivity extends Activity {

    /** The Constant TAG. */
    private static final String TAG = FAQActivity.class.getSimpleName() + " - ";

    /** The head title. */
    private TextView mTitle;

    /** The application context. */
    private Context mContext;

    /** The expandable list. */
    private ExpandableListView mExpandableList;

    /** The expandable list adapter. */
    private ExpandableListAdapter mExpandableListAdapter;

    /** The faq answer. */
    private TextView faqAnswer;

    /** The faq quest. */
    private TextView faqQuest;

    /**
     * Group data, one map per question under QUESTION_KEY. It is kept in a field so the click
     * listener can read a question's text by its group position.
     */
    private List<Map<String, String>> questions;
    /**
     * These keys name the map entries, the adapter's from-columns and the lookup in getGroupView,
     * so all of those must stay in step.
     */
    private final static String QUESTION_KEY = "question";
    private final static String ANSWER_KEY = "answer";

    /**
     * Builds the FAQ list from the question and answer string arrays.
     * (non-Javadoc)
     * 
     * @see com.dalvato.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onCreate");

        // The adapter receives this application context, not the activity.
        mContext = this.getApplicationContext();

        // Create a call to requestWindowFeature() before setting the content
        // view
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.faq_activity);

        mTitle = (TextView) findViewById(R.id.main_faq_title);
        mExpandableList = (ExpandableListView) findViewById(R.id.expandable_list);

        // These two views are not used afterward.
        faqQuest = (TextView) findViewById(R.id.faq_question_title);
        faqAnswer = (TextView) findViewById(R.id.faq_answer_content);

        // Filling in the array list to display
        questions = new ArrayList<Map<String, String>>();

        // Each question string becomes one group, in array order.
        String[] items = getResources().getStringArray(R.array.faq_content_questions);
        int count = items.length;
        for (int index = 0; index < count; index++) {
            String q = items[index];
            Map<String, String> mapQ = new HashMap<String, String>();
            mapQ.put(QUESTION_KEY, q);
            questions.add(mapQ);

        }

        // Each answer is wrapped in its own one-element list, so group i has exactly one child
        // holding answers[i]. Questions and answers are paired only by index, so both arrays need
        // the same order and length.
        List<List<Map<String, String>>> answers = new ArrayList<List<Map<String, String>>>();

        items = getResources().getStringArray(R.array.faq_content_answers);
        count = items.length;
        for (int index = 0; index < count; index++) {
            String ans = items[index];
            List<Map<String, String>> listA = new ArrayList<Map<String, String>>();
            Map<String, String> mapA = new HashMap<String, String>();
            mapA.put(ANSWER_KEY, ans);
            listA.add(mapA);
            answers.add(listA);

        }

        // Question rows bind QUESTION_KEY to faq_question_title in faqitem. Answer rows bind
        // ANSWER_KEY to faq_answer_content in faq_answer_layout.
        mExpandableListAdapter = new CustomSimpleExpandableListAdapter(mContext, questions,
                R.layout.faqitem, new String[] {QUESTION_KEY}, new int[] {R.id.faq_question_title},
                answers, R.layout.faq_answer_layout, new String[] {ANSWER_KEY},
                new int[] {R.id.faq_answer_content});

        mExpandableList.setAdapter(mExpandableListAdapter);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int iSize = metrics.widthPixels;

        float paddingRight = getResources().getDimension(R.dimen.faq_question_padding_right);
        float indicatorWidth = getResources().getDimension(R.dimen.faq_question_indicator_width);

        // Puts the indicator at the right edge, with left = width - (padding + indicator width)
        // and right = width - padding. For example, width 1080, padding 20 and indicator 40 give
        // bounds 1020 to 1060.
        mExpandableList.setIndicatorBounds((int) (iSize - (paddingRight + indicatorWidth)),
                (int) (iSize - paddingRight));

        mExpandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(final ExpandableListView parent, final View v,
                    final int groupPosition, final long id) {

                if (AppConfig.ENABLE_SMAPI) {
                    // Generate log, save into SmapiLog db
                    int position = groupPosition + 1;
                    HashMap<String, String> payLoad = new HashMap<String, String>();
                    payLoad.put("item-clicked-id", String.valueOf(position));
                    payLoad.put("item-clicked", questions.get(groupPosition).get(QUESTION_KEY));
                    SmapiLog.createClientLog("click-faq-item", "client-faq", null,
                            "client-faq", false, payLoad);
                }
                // Returning false lets the list still expand or collapse the group after logging.
                return false;
            }
        });

        initFont();

    }

    /**
     * Inits the font.
     */
    private void initFont() {

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "initFont");

        // The question title is set in bold, while the answer text and page title use normal
        // weight.
        int[] a_ViewIds = {R.id.faq_question_title};

        Utilities.setBoldFontFace(this, a_ViewIds);

        int[] b_ViewIds = {R.id.faq_answer_content, R.id.main_faq_title};

        Utilities.setNormalFontFace(this, b_ViewIds);

    }

    /**
     * Logs the SMAPI screen show event for the FAQ list.
     */
    protected void screenshowEventSmapi() {

        // Also sets the app-wide static ApplicationEx.smapiActualContext to "client-faq" before
        // logging the screen-show event.
        if (AppConfig.ENABLE_SMAPI) {
            // SMAPI Log column context1
            ApplicationEx.smapiActualContext = "client-faq";

            // SMAPI Log column payload

            HashMap<String, String> eventMap = new HashMap<String, String>();
            eventMap.put("event-tags", "view-FAQ");
            eventMap.put("event-action", "show-screen-faq-list");

            SmapiLog.createInternalEvent(getString(R.string.des_faq_screen_show_faq_list),
                    "client-faq", false, eventMap);

        }

    }

    @Override
    protected void onResume() {

        // Running from onResume logs the screen-show event on every return to this screen, not
        // only on creation.
        super.onResume();
        // Call the Smapi Method
        screenshowEventSmapi();
    }

    /**
     * Inner rather than static, so getGroupView can use the activity's layout inflater. Child rows
     * are left to the superclass bindings.
     */
    public class CustomSimpleExpandableListAdapter extends SimpleExpandableListAdapter {

        private Context mContext;
        private List<? extends Map<String, ?>> mGroupData;
        private int mGroupLayout;
        private String[] mGroupFrom;
        private int[] mGroupTo;

        private List<? extends List<? extends Map<String, ?>>> mChildData;
        private int mChildLayout;
        private String[] mChildFrom;
        private int[] mChildTo;

        public CustomSimpleExpandableListAdapter(final Context context,
                final List<? extends Map<String, ?>> groupData, final int groupLayout,
                final String[] groupFrom, final int[] groupTo,
                final List<? extends List<? extends Map<String, ?>>> childData,
                final int childLayout, final String[] childFrom, final int[] childTo) {

            // The superclass receives every argument and supplies counts, items and child views
            // from them. Of the copies below, getGroupView reads mGroupData.
            super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout,
                    childFrom, childTo);

            mContext = context;
            mGroupData = groupData;
            mGroupLayout = groupLayout;
            mGroupFrom = groupFrom;
            mChildData = childData;
            mChildLayout = childLayout;
            mChildFrom = childFrom;
            mChildTo = childTo;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View view,
                final ViewGroup parent) {

            // Reuses a recycled row when one is given; otherwise it inflates faqitem without a
            // parent.
            if (view == null) {
                view = FAQActivity.this.getLayoutInflater().inflate(R.layout.faqitem, null);
            }
            TextView tv = (TextView) view.findViewById(R.id.faq_question_title);
            // The cast is needed because the map values are typed only as a wildcard.
            tv.setText((CharSequence) mGroupData.get(groupPosition).get(QUESTION_KEY));

            final ImageView img = (ImageView) view.findViewById(R.id.faq_group_indicator);

            // Expanded groups show arrow_close2 and collapsed ones show arrow_extended2. The image
            // is chosen again on every redraw because rows are reused.
            if (isExpanded) {
                img.setImageResource(R.drawable.arrow_close2);

            }
            else {
                img.setImageResource(R.drawable.arrow_extended2);
            }

            return view;
        }

    }

}
