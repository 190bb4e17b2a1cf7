/*
 * A four-function calculator screen that keeps the expression as a list of string tokens, edits it
 * through public button handlers, and after each edit redraws an expression line and a live
 * result. Every handler mutates the tokens and then calls refreshDisplay, which evaluates a copy
 * of the list on the fly. Equals goes through evaluateAndCommit, which replaces the tokens with
 * the single formatted result and sets blnJustEvaluated. After that a digit or dot starts fresh,
 * while an operator continues from the result. Division by zero surfaces as an ArithmeticException
 * and is shown as red error text; the tokens, that flag and the last expression survive recreation
 * through the instance-state bundle.
 */
package com.talbedor.mobilepos;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class CalculatorActivity extends AppCompatActivity {

    /**
     * Used for every multiply, divide and percent step; BigDecimal.divide without a context throws
     * on non-terminating quotients such as 1/3, so the 34-digit limit is what lets those divisions
     * succeed.
     */
    private static final MathContext MATH_CONTEXT = new MathContext(34, RoundingMode.HALF_UP);

    /**
     * countDigits counts only digit characters, so a sign or decimal point does not use up any of
     * these 15; the limit applies to typed input only, not to computed results.
     */
    private static final int MAX_DIGITS_PER_NUMBER = 15;
    /**
     * formatResult rounds every displayed, copied or committed value to this many places, e.g. 1/3
     * becomes 0.3333333333.
     */
    private static final int MAX_DECIMAL_PLACES = 10;

    private static final String STATE_TOKENS = "CalcTokens";
    private static final String STATE_JUST_EVALUATED = "CalcJustEvaluated";
    private static final String STATE_LAST_EXPRESSION = "CalcLastExpression";

    private static final int COLOR_RESULT = Color.parseColor("#37474F");
    private static final int COLOR_ERROR = Color.parseColor("#DC2626");

    // --- Input model ---
    // tokens: numbers (as plain decimal strings, optional leading '-') and operators
    // (+ - * /) in alternation starting with a number; the last token may be an operator.
    private ArrayList<String> tokens = new ArrayList<>();
    /**
     * When true, tokens hold exactly one committed result and strLastExpression holds the text
     * that produced it, ending in " =".
     */
    private boolean blnJustEvaluated = false;
    private String strLastExpression = "";

    TextView txtExpression;
    TextView txtResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calculator);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.calculator);
        }

        txtExpression = findViewById(R.id.txtExpression);
        txtResult = findViewById(R.id.txtResult);

        // Long-pressing the result copies the unformatted value rather than the grouped text shown
        // on screen.
        txtResult.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyResultToClipboard();
                return true;
            }
        });

        // Long-press on backspace acts as a full clear.
        findViewById(R.id.btnBackspace).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearAll();
                refreshDisplay();
                return true;
            }
        });

        // If the bundle has no token list, the empty list from the field initializer is kept.
        if (savedInstanceState != null) {
            ArrayList<String> savedTokens = savedInstanceState.getStringArrayList(STATE_TOKENS);
            if (savedTokens != null) {
                tokens = savedTokens;
            }
            blnJustEvaluated = savedInstanceState.getBoolean(STATE_JUST_EVALUATED, false);
            strLastExpression = savedInstanceState.getString(STATE_LAST_EXPRESSION, "");
        }

        // Runs after the restore so the views show the recovered state rather than a blank
        // calculator.
        refreshDisplay();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_TOKENS, tokens);
        outState.putBoolean(STATE_JUST_EVALUATED, blnJustEvaluated);
        outState.putString(STATE_LAST_EXPRESSION, strLastExpression);
    }

    // --- Button handlers ---

    public void btnDigit_Click(View v) {
        // The button's tag must carry the digit text.
        appendDigit(v.getTag().toString());
        refreshDisplay();
    }

    public void btnDot_Click(View v) {
        appendDot();
        refreshDisplay();
    }

    public void btnOperator_Click(View v) {
        appendOperator(v.getTag().toString());
        refreshDisplay();
    }

    public void btnPercent_Click(View v) {
        applyPercent();
        refreshDisplay();
    }

    public void btnToggleSign_Click(View v) {
        toggleSign();
        refreshDisplay();
    }

    public void btnBackspace_Click(View v) {
        backspace();
        refreshDisplay();
    }

    public void btnClear_Click(View v) {
        clearAll();
        refreshDisplay();
    }

    public void btnEquals_Click(View v) {
        // No refreshDisplay here: evaluateAndCommit repaints on success or shows the error, and
        // its early returns leave the state untouched.
        evaluateAndCommit();
    }

    // --- Mutations ---

    private void appendDigit(String digit) {
        // Zero handling: "0" then 5 gives "5", "-0" then 5 gives "-5", and "12" then 3 gives
        // "123"; a digit after an operator or on an empty list starts a new token.
        startNewIfJustEvaluated();
        String last = lastToken();
        if (isNumber(last)) {
            if (countDigits(last) >= MAX_DIGITS_PER_NUMBER) {
                return;
            }
            if (last.equals("0")) {
                setLastToken(digit);
            } else if (last.equals("-0")) {
                setLastToken("-" + digit);
            } else {
                setLastToken(last + digit);
            }
        } else {
            tokens.add(digit);
        }
    }

    private void appendDot() {
        startNewIfJustEvaluated();
        String last = lastToken();
        if (isNumber(last)) {
            // Only one decimal point per number; a second press is ignored.
            if (!last.contains(".")) {
                setLastToken(last + ".");
            }
        } else {
            // After an operator (or at the start): a decimal always begins with 0.
            tokens.add("0.");
        }
    }

    private void appendOperator(String operator) {
        // Unlike digits, an operator keeps a committed result as the left operand, e.g. a result
        // of 8 followed by + gives [8, +].
        blnJustEvaluated = false;
        strLastExpression = "";
        String last = lastToken();
        if (last == null) {
            // Leading operator completes an implied '0' (e.g. "-" becomes "0 - ").
            tokens.add("0");
            tokens.add(operator);
        } else if (isOperator(last)) {
            // Chained operators: the last one wins.
            setLastToken(operator);
        } else {
            // A dangling point is dropped before the operator, so "5." becomes "5".
            if (last.endsWith(".")) {
                setLastToken(last.substring(0, last.length() - 1));
            }
            tokens.add(operator);
        }
    }

    private void applyPercent() {
        String last = lastToken();
        if (!isNumber(last)) {
            return;
        }
        blnJustEvaluated = false;
        strLastExpression = "";

        // Worked example: [200, +, 10] gives 0.1 here, then evaluate([200]) yields 200 and the
        // token becomes 20. [50, *, 10] becomes [50, *, 0.1], and a lone [25] becomes 0.25.
        BigDecimal value = parseNumber(last).divide(BigDecimal.valueOf(100), MATH_CONTEXT);

        // x + y% means x + (x * y / 100): when the previous operator is + or -,
        // y takes the value of the percentage of the left operand.
        int size = tokens.size();
        if (size >= 3) {
            String previousOperator = tokens.get(size - 2);
            if (previousOperator.equals("+") || previousOperator.equals("-")) {
                try {
                    // subList is a view of the live tokens and evaluate only reads it. A division
                    // by zero on the left side abandons the percent and leaves the token as it
                    // was.
                    BigDecimal base = evaluate(tokens.subList(0, size - 2));
                    value = base.multiply(value, MATH_CONTEXT);
                } catch (ArithmeticException ignored) {
                    return;
                }
            }
        }

        setLastToken(formatResult(value));
    }

    private void toggleSign() {
        blnJustEvaluated = false;
        strLastExpression = "";
        String last = lastToken();
        if (isNumber(last)) {
            // "5" and "-5" flip into each other and "0" becomes "-0"; after an operator "-0" is
            // pushed so the next digit turns it into e.g. "-7".
            setLastToken(last.startsWith("-") ? last.substring(1) : "-" + last);
        } else {
            // After an operator (or at the start): begin a negative number.
            tokens.add("-0");
        }
    }

    private void backspace() {
        // Backspace on a committed result discards it entirely instead of trimming digits.
        if (blnJustEvaluated) {
            clearAll();
            return;
        }
        String last = lastToken();
        if (last == null) {
            return;
        }
        if (isOperator(last)) {
            tokens.remove(tokens.size() - 1);
            return;
        }
        // Trimming examples: "12" to "1", "0." to "0", and "-7" to "-", which is removed as an
        // empty number.
        String shortened = last.substring(0, last.length() - 1);
        if (shortened.length() == 0 || shortened.equals("-")) {
            tokens.remove(tokens.size() - 1);
        } else {
            setLastToken(shortened);
        }
    }

    private void clearAll() {
        tokens.clear();
        blnJustEvaluated = false;
        strLastExpression = "";
    }

    private void evaluateAndCommit() {
        // Pressing equals again on a committed result does nothing.
        if (tokens.isEmpty() || blnJustEvaluated) {
            return;
        }
        // A trailing operator is ignored, so [5, +] commits 5 and shows "5 =".
        List<String> expression = withoutTrailingOperator(tokens);
        if (expression.isEmpty()) {
            return;
        }
        try {
            BigDecimal result = evaluate(expression);
            // The state is only replaced after evaluation succeeds; on division by zero the tokens
            // stay intact for further editing.
            strLastExpression = buildDisplayExpression(expression) + " =";
            tokens.clear();
            tokens.add(formatResult(result));
            blnJustEvaluated = true;
            refreshDisplay();
        } catch (ArithmeticException ae) {
            showError(getString(R.string.calc_error_divide_by_zero));
        }
    }

    // Starting a new number right after '=' discards the previous result.
    private void startNewIfJustEvaluated() {
        if (blnJustEvaluated) {
            clearAll();
        }
    }

    // --- Display ---

    private void refreshDisplay() {
        // The colour is reset on every refresh so an earlier red error message does not stick to
        // the next value.
        txtResult.setTextColor(COLOR_RESULT);

        if (blnJustEvaluated) {
            txtExpression.setText(strLastExpression);
            // Relies on the committed-result invariant that exactly one token is present.
            txtResult.setText(groupDigits(tokens.get(0)));
            return;
        }

        if (tokens.isEmpty()) {
            txtExpression.setText("");
            txtResult.setText("0");
            return;
        }

        // A single operand is shown as typed, so an unfinished "12." still shows its trailing
        // point.
        if (tokens.size() == 1) {
            txtExpression.setText("");
            txtResult.setText(groupDigits(tokens.get(0)));
            return;
        }

        txtExpression.setText(buildDisplayExpression(tokens));
        try {
            List<String> expression = withoutTrailingOperator(tokens);
            // Live preview: e.g. [2, +, 3, *] shows "2 + 3 ×" above and 5 below.
            txtResult.setText(groupDigits(formatResult(evaluate(expression))));
        } catch (ArithmeticException ae) {
            showError(getString(R.string.calc_error_divide_by_zero));
        }
    }

    private void showError(String message) {
        txtResult.setTextColor(COLOR_ERROR);
        txtResult.setText(message);
    }

    private void copyResultToClipboard() {
        String text;
        // Evaluates rather than reading the TextView, so the clip never contains grouping commas
        // or error text, and nothing is copied on division by zero.
        if (tokens.isEmpty()) {
            text = "0";
        } else {
            try {
                text = formatResult(evaluate(withoutTrailingOperator(tokens)));
            } catch (ArithmeticException ae) {
                return;
            }
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.calculator), text));
            Toast.makeText(this, getString(R.string.calc_result_copied), Toast.LENGTH_SHORT).show();
        }
    }

    // --- Formatting helpers ---

    // Renders the tokens with thousands separators, with operators shown as
    // the familiar × ÷ − glyphs.
    private static String buildDisplayExpression(List<String> expression) {
        // Example: [1587.6, *, -5] renders as "1,587.6 × (-5)"; trim removes the space left after
        // a trailing operator, as in "5 +".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < expression.size(); i++) {
            String token = expression.get(i);
            if (isOperator(token)) {
                sb.append(' ').append(operatorSymbol(token)).append(' ');
            } else if (i > 0 && token.startsWith("-")) {
                // A non-leading negative operand is parenthesized, e.g. "3 × (-5.2)".
                sb.append('(').append(groupDigits(token)).append(')');
            } else {
                sb.append(groupDigits(token));
            }
        }
        return sb.toString().trim();
    }

    private static String operatorSymbol(String operator) {
        switch (operator) {
            case "*": return "\u00d7";   // ×
            case "/": return "\u00f7";   // ÷
            case "-": return "\u2212"; // minus sign
            default: return operator;
        }
    }

    // Groups the integer part with thousands separators, e.g. 1587.6 -> 1,587.6
    private static String groupDigits(String number) {
        // Works purely on the string: "-1234567.5" becomes "-1,234,567.5". The i > 0 check stops a
        // leading comma on lengths like "123456".
        boolean negative = number.startsWith("-");
        String body = negative ? number.substring(1) : number;

        int dot = body.indexOf('.');
        String integerPart = dot >= 0 ? body.substring(0, dot) : body;
        String fraction = dot >= 0 ? body.substring(dot) : "";

        StringBuilder grouped = new StringBuilder();
        int count = 0;
        for (int i = integerPart.length() - 1; i >= 0; i--) {
            grouped.append(integerPart.charAt(i));
            count++;
            if (count % 3 == 0 && i > 0) {
                grouped.append(',');
            }
        }
        grouped.reverse();

        return (negative ? "-" : "") + grouped + fraction;
    }

    // --- Math ---

    // Two-pass evaluation with operator precedence: '*' and '/' are collapsed
    // into additive terms first, then '+' and '-' are applied left to right.
    private static BigDecimal evaluate(List<String> expression) {
        if (expression.isEmpty()) {
            return BigDecimal.ZERO;
        }

        ArrayList<BigDecimal> terms = new ArrayList<>();
        ArrayList<String> addOperators = new ArrayList<>();

        // Trace of [2, +, 3, *, 4, -, 6, /, 2]: the multiplicative steps fold 3*4 to 12 and 6/2 to
        // 3, leaving terms [2, 12, 3] with operators [+, -], which gives 2 + 12 - 3 = 11.
        BigDecimal current = parseNumber(expression.get(0));
        // The i + 1 bound skips an operator that has no right operand instead of failing.
        for (int i = 1; i + 1 < expression.size(); i += 2) {
            String operator = expression.get(i);
            BigDecimal operand = parseNumber(expression.get(i + 1));
            if (operator.equals("*")) {
                current = current.multiply(operand, MATH_CONTEXT);
            } else if (operator.equals("/")) {
                // Callers treat any ArithmeticException as division by zero, so this check raises
                // that type before dividing.
                if (operand.signum() == 0) {
                    throw new ArithmeticException("Division by zero");
                }
                current = current.divide(operand, MATH_CONTEXT);
            } else {
                terms.add(current);
                addOperators.add(operator);
                current = operand;
            }
        }
        terms.add(current);

        BigDecimal result = terms.get(0);
        for (int i = 0; i < addOperators.size(); i++) {
            BigDecimal operand = terms.get(i + 1);
            // Addition and subtraction are done exactly, without the math context.
            result = addOperators.get(i).equals("+")
                    ? result.add(operand)
                    : result.subtract(operand);
        }
        return result;
    }

    private static String formatResult(BigDecimal value) {
        BigDecimal rounded = value.setScale(MAX_DECIMAL_PLACES, RoundingMode.HALF_UP);
        // Anything that rounds to zero is rendered as a plain "0". For other values,
        // stripTrailingZeros with toPlainString turns 2.5000000000 into "2.5" and 100.0000000000
        // into "100" rather than exponent form.
        if (rounded.signum() == 0) {
            return "0";
        }
        return rounded.stripTrailingZeros().toPlainString();
    }

    private static BigDecimal parseNumber(String token) {
        String text = token;
        // Accepts unfinished tokens: "12." parses as 12, while "-0" and a bare "-" both give zero.
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.length() == 0 || text.equals("-")) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(text);
    }

    private static List<String> withoutTrailingOperator(List<String> source) {
        // Works on a copy so display and copy paths never alter the live tokens; every trailing
        // operator is removed, not just one.
        ArrayList<String> copy = new ArrayList<>(source);
        while (!copy.isEmpty() && isOperator(copy.get(copy.size() - 1))) {
            copy.remove(copy.size() - 1);
        }
        return copy;
    }

    // --- Small utilities ---

    private String lastToken() {
        // Returns null for an empty list; isNumber and isOperator are both false for null, which
        // callers use to detect the start of input.
        return tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
    }

    private void setLastToken(String value) {
        // Callers must ensure the list is non-empty.
        tokens.set(tokens.size() - 1, value);
    }

    private static boolean isOperator(String token) {
        // The length check keeps a negative number such as "-5" from being taken for the minus
        // operator.
        return token != null && token.length() == 1 && "+-*/".contains(token);
    }

    private static boolean isNumber(String token) {
        return token != null && !isOperator(token);
    }

    private static int countDigits(String number) {
        int count = 0;
        for (int i = 0; i < number.length(); i++) {
            if (Character.isDigit(number.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow enabled in onCreate, closes the screen.
        finish();
        return true;
    }

}
