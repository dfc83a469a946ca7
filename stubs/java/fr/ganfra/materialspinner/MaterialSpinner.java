// Stand-in for MaterialSpinner (com.github.ganfra:material-spinner): a Spinner with a hint.
// When a hint is set (layout attribute ms_hint, or setHint), setAdapter wraps the adapter so
// that position 0 is the hint and the adapter's item k is at position k+1; setSelection and
// getSelectedItemPosition count in those positions. Without a hint it is a plain Spinner.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

public class MaterialSpinner extends AppCompatSpinner {
    private CharSequence hint;
    private int hintColor = Color.GRAY;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        readHint(context, attrs);
    }

    public MaterialSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readHint(context, attrs);
    }

    /** Reads the ms_hint attribute by name (a literal string or a string resource). */
    private void readHint(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("ms_hint".equals(attrs.getAttributeName(i))) {
                int res = attrs.getAttributeResourceValue(i, 0);
                hint = res != 0 ? context.getText(res) : attrs.getAttributeValue(i);
            } else if ("ms_hintColor".equals(attrs.getAttributeName(i))) {
                int res = attrs.getAttributeResourceValue(i, 0);
                hintColor = res != 0 ? context.getResources().getColor(res, context.getTheme())
                        : attrs.getAttributeIntValue(i, hintColor);
            }
        }
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        SpinnerAdapter current = getAdapter();
        if (current instanceof HintAdapter) {
            setAdapter(((HintAdapter) current).inner);
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(hint != null && adapter != null ? new HintAdapter(adapter) : adapter);
    }

    private final class HintAdapter extends BaseAdapter {
        final SpinnerAdapter inner;

        HintAdapter(SpinnerAdapter inner) {
            this.inner = inner;
        }

        @Override
        public int getCount() {
            return inner.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? hint : inner.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : inner.getItemId(position - 1);
        }

        // A Spinner takes one view type only; the hint view is never handed back to the inner adapter.
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(parent) : inner.getView(position - 1, reusable(convertView), parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(parent) : inner.getDropDownView(position - 1, reusable(convertView), parent);
        }

        private View reusable(View convertView) {
            return convertView != null && convertView.getTag() == HintAdapter.this ? null : convertView;
        }

        private View hintView(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            int pad = Math.round(8 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setText(hint);
            view.setTextColor(hintColor);
            view.setTag(HintAdapter.this);
            return view;
        }
    }
}
