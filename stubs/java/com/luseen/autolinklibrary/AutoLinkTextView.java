// Stand-in for AutoLinkTextView (com.github.armcha:AutoLinkTextView 0.3.x): a TextView whose
// setAutoLinkText() finds the links of the added modes (URL, phone, e-mail, hashtag, mention),
// colours them (optionally underlined) and makes them clickable; a tap calls the
// AutoLinkOnClickListener with the mode and the matched text.
package com.luseen.autolinklibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoLinkTextView extends TextView {
    private static final int DEFAULT_COLOR = Color.RED;
    private static final Pattern HASHTAG = Pattern.compile("(?<![\\p{L}0-9_])#[\\p{L}0-9_]+");
    private static final Pattern MENTION = Pattern.compile("(?<![\\p{L}0-9_.])@[\\p{L}0-9_]+");
    private static final int MIN_PHONE_DIGITS = 7;

    private final List<AutoLinkMode> modes = new ArrayList<>();
    private final Map<AutoLinkMode, Integer> colors = new EnumMap<>(AutoLinkMode.class);
    private AutoLinkOnClickListener listener;
    private boolean underline;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        for (AutoLinkMode mode : autoLinkModes) {
            if (!modes.contains(mode)) modes.add(mode);
        }
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only URL, phone and e-mail colours can be set here, so hashtag and mention links always get
     * DEFAULT_COLOR; the library also has setHashtagModeColor and setMentionModeColor.
     */
    public void setUrlModeColor(int color) { colors.put(AutoLinkMode.MODE_URL, color); }
    public void setPhoneModeColor(int color) { colors.put(AutoLinkMode.MODE_PHONE, color); }
    public void setEmailModeColor(int color) { colors.put(AutoLinkMode.MODE_EMAIL, color); }

    public void enableUnderLine() {
        underline = true;
    }

    /** Sets the text with the links of the added modes made clickable (null shows nothing). */
    public void setAutoLinkText(String text) {
        String value = text == null ? "" : text;
        SpannableString spannable = new SpannableString(value);
        List<int[]> taken = new ArrayList<>();
        // e-mail before URL so an address is not taken as a web link; URL before phone so digits
        // inside a link stay part of the link.
        for (AutoLinkMode mode : Arrays.asList(AutoLinkMode.MODE_EMAIL, AutoLinkMode.MODE_URL, AutoLinkMode.MODE_PHONE,
                AutoLinkMode.MODE_HASHTAG, AutoLinkMode.MODE_MENTION, AutoLinkMode.MODE_CUSTOM)) {
            if (!modes.contains(mode)) continue;
            Pattern pattern = patternFor(mode);
            if (pattern == null) continue;
            Matcher m = pattern.matcher(value);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                String matched = value.substring(start, end).trim();
                if (matched.isEmpty() || overlaps(taken, start, end)) continue;
                if (mode == AutoLinkMode.MODE_PHONE && matched.replaceAll("[^0-9]", "").length() < MIN_PHONE_DIGITS) continue;
                taken.add(new int[]{start, end});
                spannable.setSpan(new LinkSpan(mode, matched), start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setHighlightColor(Color.TRANSPARENT);
        setMovementMethod(taken.isEmpty() ? null : LinkMovementMethod.getInstance());
        setText(spannable);
    }

    /**
     * MODE_CUSTOM gets no pattern, so it never matches in this stub; the library matches it
     * against the regex given to setCustomRegex, which this stub lacks.
     */
    private Pattern patternFor(AutoLinkMode mode) {
        switch (mode) {
            case MODE_URL: return Patterns.WEB_URL;
            case MODE_PHONE: return Patterns.PHONE;
            case MODE_EMAIL: return Patterns.EMAIL_ADDRESS;
            case MODE_HASHTAG: return HASHTAG;
            case MODE_MENTION: return MENTION;
            default: return null;
        }
    }

    private static boolean overlaps(List<int[]> taken, int start, int end) {
        for (int[] r : taken) {
            if (start < r[1] && r[0] < end) return true;
        }
        return false;
    }

    private final class LinkSpan extends ClickableSpan {
        private final AutoLinkMode mode;
        private final String matched;

        LinkSpan(AutoLinkMode mode, String matched) {
            this.mode = mode;
            this.matched = matched;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) listener.onAutoLinkTextClick(mode, matched);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            Integer color = colors.get(mode);
            ds.setColor(color != null ? color : DEFAULT_COLOR);
            ds.setUnderlineText(underline);
        }
    }
}
