/*
 * A TextView that turns one chosen word of its text into clickable link spans and reports clicks
 * to an OnLinkClickListener. setLinkText stores the text and a 1-based word position, then builds
 * the spans and displays them. updateLink rebuilds from the stored text with a new position. Each
 * click hands the listener the matched word as the URL, together with the current position.
 */
package com.ixrinor.pro.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class LinkTextView extends TextView {

    private String text;
    /**
     * A 1-based index into the space-separated words; -1 means no link is applied.
     */
    private int numberOfWord = -1;
    private OnLinkClickListener onLinkClickListener;

    public LinkTextView(Context context) {
        super(context);
        init();
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // LinkMovementMethod is needed for taps on the URL spans to reach their onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setLinkText(String text, int position) {
        this.text = text;
        this.numberOfWord = position;
        super.setText(getLinkText(text));
    }

    private void setLinkText(int position) {
        setLinkText(text, position);
    }

    public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        this.onLinkClickListener = onLinkClickListener;
    }

    public void updateLink(int position) {
        this.numberOfWord = position;
        // setLinkText must have stored the text first, because the new position picks a word from
        // that stored text.
        setLinkText(numberOfWord);
    }

    private SpannableStringBuilder getLinkText(String text) {
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(text);
        if (numberOfWord == -1)
            return clickableHtmlBuilder;

        // The chosen word is compiled as a regex and every match in the whole text gets a span.
        // For "go to go" with position 1, both "go"s are linked. Regex characters in the word act
        // as literal text, not pattern syntax.
        String pattern = text.split(" ")[numberOfWord - 1];
        // The word is picked by splitting on single spaces: for "see the map" with position 3, the
        // split is ["see","the","map"], and index 2 gives "map".
        Pattern p = Pattern.compile(Pattern.quote(pattern));
        Matcher m = p.matcher(text);

        while (m.find()) {
            int start = m.start();
            int end = m.end();
            ClickableURLSpan urlSpan = new ClickableURLSpan(text.subSequence(start, end).toString());
            // Each span covers exactly one match and carries the matched text as its URL, which
            // onClick later passes on.
            clickableHtmlBuilder.setSpan(urlSpan, start, end, 0);
        }
        return clickableHtmlBuilder;
    }

    public interface OnLinkClickListener {
        void onLinkClickListener(View v, String url, int position);
    }

    public class ClickableURLSpan extends URLSpan {
        public ClickableURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(@NotNull View widget) {
            // Replaces URLSpan's default of opening the URL; with no listener set, a click does
            // nothing.
            if (onLinkClickListener != null)
                onLinkClickListener.onLinkClickListener(widget, getURL(), numberOfWord);
        }
    }
}
