package jp.belletro.ramendays.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that reports every pick from its popup, also a pick of the item already selected.
 * A pick (or a call of setSelection) reaches the listener with isUserClick true;
 * changeSelectionProgrammatically changes the selection without calling the listener.
 */
public class ReselectableSpinner extends AppCompatSpinner {

    public interface OnItemSelectedListener {
        void onItemSelected(ReselectableSpinner spinner, View view, int position, boolean isUserClick);
    }

    private OnItemSelectedListener mListener;

    public ReselectableSpinner(Context context) {
        super(context);
    }

    public ReselectableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReselectableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /** The popup selects through here, so the listener hears each pick. */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (mListener != null) {
            mListener.onItemSelected(this, getSelectedView(), position, true);
        }
    }

    public void changeSelectionProgrammatically(int position) {
        super.setSelection(position);
    }
}
