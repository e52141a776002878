package com.dalvato.vodafoneaddressbookbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixvoza.addressbook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help, FAQ and terms show their text; help's buttons open the FAQ, the terms and the web page. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    @Test
    public void helpShowsTextAndOpensFaqTermsAndWebPage() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.help_text_1), ((TextView) help.findViewById(R.id.help_text1)).getText().toString());

        help.findViewById(R.id.help_faq_button).performClick();
        assertEquals(FAQActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        help.findViewById(R.id.help_terms_button).performClick();
        assertEquals(TermsConditionsActivity.class.getName(),
                shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        help.findViewById(R.id.help_more_info).performClick();
        Intent web = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(help.getString(R.string.faq_view_vodafone_url), web.getDataString());
    }

    @Test
    public void faqListsQuestionsAndOpensAnswers() {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        String[] questions = faq.getResources().getStringArray(R.array.faq_content_questions);
        String[] answers = faq.getResources().getStringArray(R.array.faq_content_answers);
        ExpandableListView list = (ExpandableListView) faq.findViewById(R.id.expandable_list);

        assertEquals(questions.length, list.getExpandableListAdapter().getGroupCount());
        TextView question = (TextView) list.getExpandableListAdapter().getGroupView(1, false, null, list)
                .findViewById(R.id.faq_question_title);
        assertEquals(questions[1], question.getText().toString());
        assertTrue(list.expandGroup(1));
        TextView answer = (TextView) list.getExpandableListAdapter().getChildView(1, 0, true, null, list)
                .findViewById(R.id.faq_answer_content);
        assertEquals(answers[1], answer.getText().toString());
    }

    @Test
    public void termsShowHeaderAndText() {
        TermsConditionsActivity terms = Robolectric.buildActivity(TermsConditionsActivity.class).setup().get();
        assertEquals(terms.getString(R.string.terms_header),
                ((TextView) terms.findViewById(R.id.header_text2)).getText().toString());
        assertEquals(terms.getString(R.string.terms_text), ((TextView) terms.findViewById(R.id.terms_voda)).getText().toString());
    }
}
