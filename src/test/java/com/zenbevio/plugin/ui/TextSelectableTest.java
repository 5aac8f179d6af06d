/*
 * Checks the text overlay TextSelectable puts over the activity: Make() adds a RelativeLayout as
 * the content view's last child, holding a ScrollView around one TextView, and the helpers find
 * them by that position. Every call goes through call(), so the plug-in's UI-thread work is done
 * before views are inspected, and layout params are read again after each setter.
 */
package com.zenbevio.plugin.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static com.zenbevio.plugin.example.HostExample.call;
import static com.zenbevio.plugin.example.HostExample.messages;
import static com.zenbevio.plugin.example.HostExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextSelectableTest {

    /**
     * Seven one-digit lines, more than two pages of three.
     */
    private static final String SEVEN_LINES = "1\n2\n3\n4\n5\n6\n7";

    private Activity activity;

    @Before
    public void make() throws Exception {
        activity = start();
        // Runs before every test, so each one starts with the overlay at (10, 20).
        call(() -> TextSelectable.Make(10, 20));
    }

    private ScrollView scrollView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Breaks if anything is added to the content view after Make(), as the overlay is taken to
        // be its last child.
        RelativeLayout overlay = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        return (ScrollView) overlay.getChildAt(0);
    }

    private TextView textView() {
        return (TextView) scrollView().getChildAt(0);
    }

    @Test
    public void showsAndStylesTheText() throws Exception {
        TextView view = textView();
        RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) scrollView().getLayoutParams();
        assertEquals(10, box.leftMargin);
        assertEquals(20, box.topMargin);
        // The box is sized to show exactly three lines.
        assertEquals(view.getLineHeight() * 3, box.height);
        assertTrue(view.isTextSelectable());
        // The top byte 0x80 gives the highlight about half opacity.
        assertEquals(0x8066B2FF, view.getHighlightColor());

        String japanese = "むかしむかし。あるところに、おじいさんが\nいました。ある日、";
        call(() -> TextSelectable.SetText(japanese));
        assertEquals(japanese, view.getText().toString());
        call(() -> TextSelectable.SetText("Once upon a time"));
        assertEquals("Once upon a time", view.getText().toString());

        call(() -> TextSelectable.setColor("#FF0000"));
        assertEquals(Color.RED, view.getCurrentTextColor());

        call(() -> TextSelectable.setLineSpace(2, 1));
        call(() -> TextSelectable.setFontSize(10));
        // Font size scales with screen height in units of 360: a display 720 pixels high gives 10
        // × 720 / 360 = 20, and the int cast drops any fraction.
        int textSize = (int) (10 * activity.getWindowManager().getDefaultDisplay().getHeight() / 360f);
        assertEquals(textSize, view.getTextSize(), 0);
        box = (RelativeLayout.LayoutParams) scrollView().getLayoutParams();
        // Width follows the font size, 27.5 sizes wide, so 20 gives 550; the height stays three
        // lines after the line spacing change too.
        assertEquals((int) (textSize * 27.5), box.width);
        assertEquals(view.getLineHeight() * 3, box.height);

        call(() -> TextSelectable.setPosition(30, 40));
        box = (RelativeLayout.LayoutParams) scrollView().getLayoutParams();
        assertEquals(30, box.leftMargin);
        assertEquals(40, box.topMargin);
        // Moving keeps the three-line height.
        assertEquals(view.getLineHeight() * 3, box.height);

        call(() -> TextSelectable.adjustTestSize(700));
        // 700 sets the size to exactly 100, checked with no tolerance.
        assertEquals(100, view.getTextSize(), 0);

        // Kept before removal, since scrollView() can no longer find the box once RemoveText
        // detaches it.
        ScrollView shown = scrollView();
        call(TextSelectable::RemoveText);
        assertNull(shown.getParent());
    }

    @Test
    public void measuresTheTextFromTheGameThread() throws Exception {
        call(() -> TextSelectable.SetText("1"));
        // getHeight is called on the game thread, not the main one; five lines must measure more
        // than four single lines.
        int oneLine = (int) call(TextSelectable::getHeight);
        call(() -> TextSelectable.SetText("1\n2\n3\n4\n5"));
        int fiveLines = (int) call(TextSelectable::getHeight);
        assertTrue(oneLine > 0);
        assertTrue(fiveLines > oneLine * 4);
    }

    @Test
    public void pagesThreeLinesAtATime() throws Exception {
        call(() -> TextSelectable.SetText(SEVEN_LINES));
        assertFalse((boolean) call(TextSelectable::canScrollUp));
        assertTrue((boolean) call(TextSelectable::canScrollDown));

        call(TextSelectable::ScrollTextDown);
        assertTrue((boolean) call(TextSelectable::canScrollUp));
        assertTrue((boolean) call(TextSelectable::canScrollDown));
        assertEquals(textView().getLayout().getLineTop(3), scrollView().getScrollY());

        call(TextSelectable::ScrollTextDown);
        assertFalse((boolean) call(TextSelectable::canScrollDown));
        // A third page down, past the end, leaves the view at the bottom.
        call(TextSelectable::ScrollTextDown);
        // The box holds three lines, so the last page ends with the text's last line.
        assertEquals(textView().getHeight() - scrollView().getHeight(), scrollView().getScrollY());

        // From the bottom, one step up reaches the top again.
        call(TextSelectable::ScrollTextUp);
        assertFalse((boolean) call(TextSelectable::canScrollUp));
        assertEquals(0, scrollView().getScrollY());
    }

    @Test
    public void handsTheSelectionOn() throws Exception {
        TextView view = textView();
        call(() -> TextSelectable.SetText("hello world"));
        // With nothing selected the result is the empty string, not null.
        assertEquals("", call(TextSelectable::getSelectedText));

        // Start after end: the selection reads the same in either direction.
        Selection.setSelection((Spannable) view.getText(), 11, 6);
        assertEquals("world", call(TextSelectable::getSelectedText));
        Selection.setSelection((Spannable) view.getText(), 6, 11);
        assertEquals("world", call(TextSelectable::getSelectedText));
        // MenuSelected sends the current selection to PictureBookManager.
        call(TextSelectable::MenuSelected);
        assertTrue(messages().contains("PictureBookManager.MenuSelected: world"));

        call(() -> TextSelectable.AddClipboard("world"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The custom action mode callback empties the menu, dropping the system's Copy item, and
        // returns true from create and prepare so the mode still goes ahead.
        ActionMode.Callback menuCallback = view.getCustomSelectionActionModeCallback();
        RoboMenu menu = new RoboMenu();
        menu.add("Copy");
        assertTrue(menuCallback.onCreateActionMode(null, menu));
        assertTrue(menuCallback.onPrepareActionMode(null, menu));
        assertEquals(0, menu.size());
        menuCallback.onDestroyActionMode(null);
        assertTrue(messages().contains("PictureBookManager.ShowTranslatitonMenu: Show Menu"));
        assertTrue(messages().contains("PictureBookManager.HideTranslatitonMenu: Hide Menu"));
    }
}
