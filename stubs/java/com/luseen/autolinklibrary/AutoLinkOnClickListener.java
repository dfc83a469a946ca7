// Stand-in for AutoLinkTextView: called with the mode and the text of a tapped link.
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
