/*
 * Tests the SOS screens: the item list, one item's method list with its icons, and what each
 * method opens, either the treatment detail screen or a template web page filled from the method's
 * fields. Both lists have a header at position 0, so list positions run one ahead of item indexes.
 * The tap helper clicks a row and returns the intent that its activity started.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenor.ic.base.AppTestBase;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.SosInfo;

import org.junit.Test;

/** SOS items, their methods with icons, and what each kind of method opens. */
public class SosTest extends AppTestBase {

    /** Taps the row at the list position (0 is the header) and returns what it started. */
    private static Intent tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The click passes the list position, header included, and position - 1 as the id.
        list.performItemClick(row, position, position - 1);
        // The list's context is cast to an Activity to read what the click started.
        return nextStarted((android.app.Activity) list.getContext());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void sosItemOpensItsMethodsAndEachMethodItsScreen() {
        SosActivity sos = start(SosActivity.class);
        ListView items = sos.findViewById(R.id.soslist);
        // One header and three items.
        assertEquals(4, items.getCount());
        String[] names = {"躺下很久还是睡不着", "半夜醒来难以再睡", "睡前心烦，思绪停不下来"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(items.getAdapter().getView(i + 1, null, items), R.id.text_name));
        }
        // Position 2 is the second item, names[1].
        Intent opened = tap(items, 2);
        assertEquals(names[1], ((SosInfo) opened.getSerializableExtra("sos")).name);

        SosMethodListActivity methods = start(SosMethodListActivity.class, opened);
        ListView list = methods.findViewById(R.id.sosmethodlist);
        // The methods list header repeats the item's name.
        assertEquals(names[1], text(list.getAdapter().getView(0, null, list), R.id.methodname));
        String[] titles = {"按揉三阴交", "百合莲子汤", "小米红枣粥"};
        // treatment 2002 is of type 1, yaoshan 3002 of type 2
        int[] icons = {R.drawable.sos_treatment_type_5, R.drawable.sos_treatment_type_1, R.drawable.sos_treatment_type_4};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i + 1, null, list);
            assertEquals(titles[i], text(row, R.id.methodtitle));
            ImageView logo = row.findViewById(R.id.logo);
            // Icons are checked through the resource id the row's background drawable was created
            // from.
            assertEquals(icons[i], shadowOf(logo.getBackground()).getCreatedFromResId());
        }

        Intent treatment = tap(list, 1);
        assertEquals(TreatmentActivity.class.getName(), treatment.getComponent().getClassName());
        // A treatment opens the detail screen with its id and the sosMethod flag set.
        assertEquals("2002", treatment.getStringExtra("treatmentID"));
        assertTrue(treatment.getBooleanExtra("sosMethod", false));

        String[][] pages = {{"百合莲子汤", "干百合20克，莲子20克，冰糖适量", "民间常用食疗方"}, {"小米红枣粥", "小米50克，红枣5枚", "健脾养血，帮助入睡。"}};
        for (int i = 0; i < 2; i++) {
            Intent page = tap(list, i + 2);
            assertEquals(TemplateWebViewActivity.class.getName(), page.getComponent().getClassName());
            String html = page.getStringExtra("urldata");
            // No "@:" marker may remain in the filled page, and every field of the method must
            // appear in it.
            assertFalse(html, html.contains("@:"));
            for (String field : pages[i]) {
                assertTrue(field, html.contains(field));
            }
            TemplateWebViewActivity shown = start(TemplateWebViewActivity.class, page);
            WebView web = (WebView) ((ViewGroup) shown.findViewById(R.id.layout_webview)).getChildAt(0);
            // The web page must load exactly the html it was given, through loadDataWithBaseURL.
            assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        }
    }
}
