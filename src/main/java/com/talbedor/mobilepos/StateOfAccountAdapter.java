package com.talbedor.mobilepos;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Binds the state of account rows like SimpleAdapter and styles each row: the raw amount (hidden
 * by the row layout) colours the shown amount (red when negative), and the BALANCE and BFB rows
 * are bold. Every style is set again on each call, because rows are recycled.
 */
public class StateOfAccountAdapter extends SimpleAdapter {

    public StateOfAccountAdapter(Context context, List<? extends Map<String, ?>> data,
                                 int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Map<?, ?> mapRow = (Map<?, ?>) getItem(position);

        Object objType = mapRow.get("TransactionType");
        Object objAmountValue = mapRow.get("TransactionAmountValue");
        boolean blnIsBalanceRow = "BALANCE".equals(objType) || "BFB".equals(objType);
        boolean blnIsNegative = objAmountValue != null && Double.parseDouble(objAmountValue.toString()) < 0;

        TextView labTransactionAmount = row.findViewById(R.id.labTransactionAmount);
        labTransactionAmount.setTextColor(blnIsNegative ? Color.RED : Color.BLACK);
        int intStyle = blnIsBalanceRow ? Typeface.BOLD : Typeface.NORMAL;
        labTransactionAmount.setTypeface(null, intStyle);
        ((TextView) row.findViewById(R.id.labTransactionDescription)).setTypeface(null, intStyle);
        ((TextView) row.findViewById(R.id.labTransactionBalanceByLine)).setTypeface(null, intStyle);
        return row;
    }
}
