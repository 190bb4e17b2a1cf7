/*
 * Shows a dialog in which the user picks a start and an end date, and reports the pair as
 * zero-padded year-month-day strings. onCreateDialog builds the layout in code: a scroll view
 * holding a vertical list with a label and a DatePicker for each end. Both pickers start at today.
 * Changing the From date raises the To picker's minimum date. OK reads both pickers, clamps To up
 * to From if it is earlier, formats both dates and passes them to the listener set through
 * setOnRangeSelectedListener. Cancel only closes the dialog.
 */
package com.talbedor.mobilepos;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

public class DateRangeDialogFragment extends DialogFragment {

    public interface OnRangeSelectedListener { void onRangeSelected(String fromYMD, String toYMD); }
    /**
     * Receives the chosen range on OK. It is held only in this field, and when it is null the OK
     * press reports nothing.
     */
    private OnRangeSelectedListener listener;

    public static DateRangeDialogFragment newInstance() { return new DateRangeDialogFragment(); }

    public void setOnRangeSelectedListener(OnRangeSelectedListener l) { this.listener = l; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = requireContext();

        ScrollView root = new ScrollView(ctx);
        root.setFillViewport(true);
        root.setPadding(dp(ctx,16), dp(ctx,16), dp(ctx,16), dp(ctx,16));

        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        // ScrollView is a FrameLayout subclass, so its child takes FrameLayout.LayoutParams. The
        // width matches the parent and the height wraps, so the content can grow past the screen
        // and scroll.
        root.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // From
        TextView lblFrom = new TextView(ctx);
        lblFrom.setText(getString(R.string.from_date));
        lblFrom.setPadding(0, 0, 0, dp(ctx,8));
        container.addView(lblFrom, lpMatchWrap());
        DatePicker dpFrom = new DatePicker(ctx);
        container.addView(dpFrom, lpWrapWrap());

        // To
        TextView lblTo = new TextView(ctx);
        lblTo.setText(getString(R.string.to_date));
        lblTo.setPadding(0, dp(ctx,16), 0, dp(ctx,8));
        container.addView(lblTo, lpMatchWrap());
        DatePicker dpTo = new DatePicker(ctx);
        container.addView(dpTo, lpWrapWrap());

        // Default both to today
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH), d = now.get(Calendar.DAY_OF_MONTH);
        // The change callback fires only when the From date changes, not for the initial value
        // passed to init.
        dpFrom.init(y, m, d, (view, year, month, dayOfMonth) -> {
            // keep "To" not before "From"
            Calendar cal = Calendar.getInstance();
            // Setting the time to 00:00:00 makes the minimum the start of the chosen day, so To
            // can still equal From. MILLISECOND is cleared separately because set(y,m,d,h,min,s)
            // leaves it as it was.
            cal.set(year, month, dayOfMonth, 0,0,0);
            cal.set(Calendar.MILLISECOND, 0);
            dpTo.setMinDate(cal.getTimeInMillis());
        });
        dpTo.init(y, m, d, null);
        // Ensure minDate initially equals From date
        Calendar init = Calendar.getInstance();
        init.set(y, m, d, 0,0,0);
        init.set(Calendar.MILLISECOND, 0);
        // Because init does not fire the callback, the starting minimum for To is set here by hand
        // to midnight today.
        dpTo.setMinDate(init.getTimeInMillis());

        return new AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.choose_date))
                .setView(root)
                .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                    int yf = dpFrom.getYear(), mf = dpFrom.getMonth(), df = dpFrom.getDayOfMonth();
                    int yt = dpTo.getYear(),   mt = dpTo.getMonth(),   dt = dpTo.getDayOfMonth();

                    Calendar f = Calendar.getInstance();
                    f.set(yf, mf, df, 0,0,0); f.set(Calendar.MILLISECOND, 0);

                    Calendar t = Calendar.getInstance();
                    t.set(yt, mt, dt, 0,0,0); t.set(Calendar.MILLISECOND, 0);

                    // Clamp if user somehow picks To < From
                    if (t.before(f)) {
                        t.set(yf, mf, df, 0,0,0);
                        t.set(Calendar.MILLISECOND, 0);
                    }

                    // Calendar.MONTH counts from zero, hence the +1, so January (index 0) on day 7
                    // prints as "-01-07". Locale.US keeps the digits ASCII whatever the device
                    // locale is.
                    String fromYMD = String.format(Locale.US,"%04d-%02d-%02d",
                            f.get(Calendar.YEAR), f.get(Calendar.MONTH)+1, f.get(Calendar.DAY_OF_MONTH));
                    String toYMD   = String.format(Locale.US,"%04d-%02d-%02d",
                            t.get(Calendar.YEAR), t.get(Calendar.MONTH)+1, t.get(Calendar.DAY_OF_MONTH));

                    if (listener != null) listener.onRangeSelected(fromYMD, toYMD);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private static LinearLayout.LayoutParams lpMatchWrap(){ return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    private static LinearLayout.LayoutParams lpWrapWrap(){ return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel. For example,
     * 16 at density 2.0 gives 32, and at density 1.5 gives 24.
     */
    private static int dp(Context c, int v){ return Math.round(v * c.getResources().getDisplayMetrics().density); }
}
