/*
 * Overlays a scrollable, selectable TextView on the Unity activity and lets the game set its text,
 * style, position and three-line paging. All the state sits in static fields, so there is one text
 * box per process. Make must run first, because every other method dereferences textView or
 * scrollView. Most calls post their work to the UI thread and return at once. getHeight blocks
 * until its measurement is done, and the query methods read state directly on the caller's thread.
 * Text selection opens a menu-less action mode and reports showing, hiding and chosen text to the
 * PictureBookManager game object.
 */
package com.zenbevio.plugin.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenbevio.plugin.R;
import com.unity3d.player.UnityPlayer;

import java.text.BreakIterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSelectable {

    private static TextView textView;
    private static ScrollView scrollView;
    private static String TAG = "TextSelectable";
    /**
     * Index of the top visible line, 0 or a multiple of 3, since paging moves in steps of three
     * lines.
     */
    private static int scrollLine;
    /**
     * Pixels per design unit, with the screen height split into 360 units. A 1080 px tall screen
     * gives 3.0.
     */
    private static float heightUnit;
    private static int screenHeight;
    /**
     * The box's left and top margins, kept so that later resizes can rebuild its layout params at
     * the same place.
     */
    private static int marginLeft;
    private static int marginTop;

    /**
     * Returns at once with a new instance while the views are built later on the UI thread.
     * Callers that use the static methods straight after may run before textView exists. An
     * exception during setup is only printed and leaves the fields as they were.
     */
    public static TextSelectable Make(final int x, final int y){

        final TextSelectable text = new TextSelectable();

        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try {
                    // The theme is applied before the views below are constructed, since views
                    // read theme attributes when they are created.
                    UnityPlayer.currentActivity.setTheme(R.style.AppTheme);
                    RelativeLayout rl = new RelativeLayout(UnityPlayer.currentActivity);
                    WindowManager wm = UnityPlayer.currentActivity.getWindowManager();
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    screenHeight = size.y;
                    heightUnit = screenHeight / 360f;
                    UnityPlayer.currentActivity.addContentView(rl, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

                    rl.setGravity(Gravity.TOP);
                    scrollView = new ScrollView(UnityPlayer.currentActivity);
                    textView = new TextView(UnityPlayer.currentActivity);
                    scrollView.setVerticalScrollBarEnabled(false);
                    scrollView.setHorizontalScrollBarEnabled(false);
                    // Swallow touches so the text only scrolls under program control
                    scrollView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }

                    });

                    Typeface tf = Typeface.createFromAsset(UnityPlayer.currentActivity.getAssets(), "textview-font.ttf");
                    textView.setTypeface(tf);
                    // These instance methods act on the static textView, so they must come after
                    // it is assigned above.
                    text.SetTextIsSelectable(true);
                    text.SetPopUp();
                    // The box is sized to three lines of the text's line height.
                    RelativeLayout.LayoutParams layoutParams =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                    textView.getLineHeight() * 3);
                    layoutParams.leftMargin = x;
                    layoutParams.topMargin = y;
                    rl.addView(scrollView, layoutParams);
                    scrollView.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    scrollLine = 0;
                    marginTop = y;
                    marginLeft= x;

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        return text;
    }

    /**
     * Re-applies the theme. Views created before this call keep the attributes they already read.
     */
    public static void SetCustomeTheme(){
        Log.d("devlog :: ", "SetTheme :: " );
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Log.d("devlog :: ", "SetTheme :: run" );
                UnityPlayer.currentActivity.setTheme(R.style.AppTheme);
            }
        });
    }

    /**
     * Sends a single back-key down event through the activity, the same path a hardware back press
     * takes, so whichever handler is active receives it.
     */
    public static void UnSelectText () {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("devlog :: ", "UnSelectText :: " );
                UnityPlayer.currentActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
    }

    public static void SetText(final String newString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                scrollLine = 0;
                // Posted to the view's queue, so the scroll runs after this runnable has replaced
                // the text.
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.smoothScrollTo(0, 0);
                    }
                });
                // Any single hiragana character routes the string through convertJapanese. Other
                // text is set as it is.
                final Pattern pattern = Pattern.compile("\\p{InHiragana}");
                Matcher matcher = pattern.matcher(newString);
                if(matcher.find()) {
                    textView.setText(convertJapanese(newString));
                }else{
                    textView.setText(newString);
                }

                Log.d("devlog", "text size: " + textView.getTextSize());
                Log.d("devlog", "text wid: " + textView.getWidth());
                Log.d("devlog", "text: " + textView.getText());
            }
        });
    }

    /**
     * Moves down by three lines only while a line lies beyond the current page. With 10 lines,
     * scrollLine goes 0, 3, 6, 9, and then stops because 12 is not below 10.
     */
    public static void ScrollTextDown() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(scrollLine + 3 < textView.getLineCount()){
                    scrollLine += 3;
                    Log.d("devlog", "down: " + scrollLine);
                    scrollView.post(new Runnable() {
                        public void run() {
                            // The target pixel is the top of the new first line, read from the
                            // laid-out text when the posted runnable runs.
                            scrollView.smoothScrollTo(0, textView.getLayout().getLineTop(scrollLine));
                        }
                    });
                }
            }
        });
    }

    /**
     * Always returns to the very top rather than going back three lines.
     */
    public static void ScrollTextUp() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                scrollLine = 0;
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.smoothScrollTo(0, 0);
                    }
                });
            }
        });
    }

    /**
     * Reads the shared counter on the caller's thread, so it reflects the last scroll runnable
     * that has already run.
     */
    public static boolean canScrollUp () {
        return scrollLine > 0;
    }


    public static boolean canScrollDown () {
        // Mirrors the test in ScrollTextDown, so true means one more page-down would move.
        return (scrollLine + 3 ) <  textView.getLineCount();
    }

    public static void RemoveText(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                ((ViewGroup)scrollView.getParent()).removeView(scrollView);
            }
        });
    }

    public static void setColor(final String color){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // and that exception is thrown inside the UI thread runnable.
                textView.setTextColor(Color.parseColor(color));
            }
        });
    }

    public static void setFontSize(final float fontSize) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The size is given in design units scaled by heightUnit and truncated. For
                // example, fontSize 10 with heightUnit 3 gives 30 px text and a box 825 px wide,
                // 27.5 times the text size.
                int textSize = (int)(fontSize * heightUnit);
                int maxWidth = (int)(textSize * 27.5);
                textView.setMaxWidth(maxWidth);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(maxWidth,
                                textView.getLineHeight() * 3);
                layoutParams.topMargin = marginTop ;
                layoutParams.leftMargin = marginLeft;
                scrollView.setLayoutParams(layoutParams);
            }
        });

    }

    public static void adjustTestSize(final int height) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Integer division: a height of 100 gives 14 px text. The box size and the max
                // width are left unchanged.
                int textSize = height/7;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });
    }

    public static void setLineSpace(final float add,final float mul) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setLineSpacing(add, mul);
            }
        });
    }

    public static void setPosition(final int x, final int y) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keeps the same sizing rules as setFontSize, a width of 27.5 times the text size
                // and a height of three lines, while moving the box.
                int textHeight = textView.getLineHeight() * 3;
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams((int)(textView.getTextSize() * 27.5), textHeight);
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
                // Stored so that setFontSize and the selection callbacks can rebuild the layout at
                // this position.
                marginLeft = x;
                marginTop = y;
                scrollView.setLayoutParams(layoutParams);
            }
        });
    }


    public static int getHeight() {
        final int[] height = new int[1];
        final CountDownLatch measured = new CountDownLatch(1);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both dimensions are unconstrained, so the height comes from the text's own
                // wrapping, not from the box.
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                textView.measure(widthMeasureSpec, heightMeasureSpec);

                height[0] = textView.getMeasuredHeight();
                measured.countDown();
            }
        });

        // Called from the game's thread, the measurement runs later on the UI thread: wait for it.
        try {
            // When called on the UI thread itself, the runnable has already run inline, so the
            // latch is already zero and this does not wait.
            measured.await();
        } catch (InterruptedException e) {
            // If interrupted, the flag is restored and whatever height[0] holds is returned, 0 if
            // the measurement has not run.
            Thread.currentThread().interrupt();
        }
        return height[0];
    }

    public static String getSelectedText() {
        Log.d("devlog :: ", "getSelectedText :: " );
        int min;
        int max;
        // With no selection, both ends can be -1. The clamping below then turns them into an empty
        // string.
        int selStart = textView.getSelectionStart();
        int selEnd = textView.getSelectionEnd();

        // Ordering the ends handles selections made backwards, where the start is past the end.
        min = Math.max(0, Math.min(selStart, selEnd));
        max = Math.max(0, Math.max(selStart, selEnd));

        String selectedText =  textView.getText().subSequence(min, max).toString();

        return selectedText;
    }

    /**
     * Does the same extraction as getSelectedText, but on the UI thread, and sends the result to
     * the game instead of returning it.
     */
    public static void MenuSelected(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("devlog :: ", "MenuSelected :: ");
                int min;
                int max;
                int selStart = textView.getSelectionStart();
                int selEnd = textView.getSelectionEnd();

                min = Math.max(0, Math.min(selStart, selEnd));
                max = Math.max(0, Math.max(selStart, selEnd));

                UnityPlayer.UnitySendMessage("PictureBookManager", "MenuSelected",  textView.getText().subSequence(min, max).toString());
            }
        });

    }

    public static void AddClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A plain-text clip labelled "ehon" replaces the current primary clip.
        ClipData clip = ClipData.newPlainText("ehon", text);
        clipboard.setPrimaryClip(clip);
    }

    private void SetTextIsSelectable(boolean selectable){
        textView.setTextIsSelectable(selectable);
    }

    private void SetPopUp(){
        textView.setCustomSelectionActionModeCallback(new ActionMode.Callback(){
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Log.d("devlog :: ", "ShowTranslatitonMenu :: ");
                // Below Android 6 the selection mode shows as a bar with a title. The title is
                // blanked and the box moves up one pixel. onDestroyActionMode moves it back down,
                // so marginTop ends where it started.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Log.d("devlog :: ", "Android version < 6");
                    mode.setTitle("");
                    setPosition(marginLeft, marginTop - 1);
                }
                UnityPlayer.UnitySendMessage("PictureBookManager", "ShowTranslatitonMenu", "Show Menu");
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Clearing the menu leaves no action items, so the selection only drives the
                // game's own translation menu.
                menu.clear();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Log.d("devlog :: ", "Android version < 6");
                    // Undoes the one-pixel shift from onCreateActionMode, restoring the stored top
                    // margin.
                    setPosition(marginLeft, marginTop + 1);
                }
                UnityPlayer.UnitySendMessage("PictureBookManager", "HideTranslatitonMenu", "Hide Menu");
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Returning false reports no item as handled. The menu is empty in any case.
                return false;
            }
        });
    }

    /**
     * Splits the text at sentence boundaries for the Japanese locale and appends each span from
     * the first boundary to the last one, in order, into a new string.
     */
    private static String convertJapanese( String str) {
        Locale locale = Locale.JAPAN;
        BreakIterator iterator = BreakIterator.getSentenceInstance(locale);
        iterator.setText(str);
        int start = iterator.first();
        final StringBuffer buffer = new StringBuffer();
        int end;

        for (end = iterator.next();
             end != BreakIterator.DONE;
             start = end, end = iterator.next()) {
            String value = str.substring(start, end);
            buffer.append(value);
        }

        return buffer.toString();
    }
}
