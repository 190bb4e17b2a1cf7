/*
 * Renders an account statement into a paged A4 PDF, saves it under the app cache and returns the
 * file. export drives the flow: buildRows turns each input map into a pre-measured Row and appends
 * a total, and buildMeta measures the summary box. Rows are then packed into pages by height
 * before anything is drawn. Each page gets the full header block (first page) or a running header
 * (later pages), then the table header, rows, grid and footer. Column geometry, paints and the
 * meta layouts are instance state, so buildMeta must run before drawHeaderBlock. The layout
 * direction read at construction mirrors every x position through colX and sideX.
 */
package com.talbedor.mobilepos;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Exports the State of Account as an A4 table PDF using
 * android.graphics.pdf.PdfDocument:
 *   - primary-colored title band (company name + document title)
 *   - statement date
 *   - customer / account number / period / closing balance meta box
 *   - a header row that REPEATS at the top of every page
 *   - balance-forward row, transaction rows (zebra striped)
 *   - a highlighted Total row
 *   - page footers ("Printed by  ...  Page X of Y") on every page
 *
 * Columns are real table COLUMNS with weighted widths.
 * Date and description wrap inside their column; numeric columns stay on a
 * single line. Rows never split across a page, and the table header is
 * repeated on every continuation page.
 *
 * The file is written to the app cache dir and returned.
 */
public final class StateOfAccountPdfExporter {

    /** Input model \u2014 filled by the caller, rendered by the exporter. */
    public static final class Statement {

        /**
         * Every reader guards these text fields with nz() or TextUtils.isEmpty, so a null assigned
         * here renders as empty text.
         */
        public String companyName = "";
        public String clientName = "";
        public String accountNumber = "";
        public String fromDate = "";        // period start ('' if open)
        public String toDate = "";          // period end   ('' if open)
        /**
         * Appended only to the debit and credit totals computed in money(); other amount cells
         * show the map strings exactly as given.
         */
        public String currencySymbol = "";
        /**
         * The footer leaves out the "printed by" text entirely when this is empty.
         */
        public String printedBy = "";
        /**
         * Each map is one transaction, read in list order by buildRows through get(). A missing
         * key, or a null map element, reads as empty strings.
         */
        public List<? extends Map<String, String>> rows = new ArrayList<>();

    }

    /**
     * The kind picks the paint and background. NORMAL rows use regular text and zebra striping.
     * BALANCE and TOTAL rows use bold text with fixed tints, and TOTAL also gets a strong rule
     * above it.
     */
    private static final int KIND_NORMAL = 0;
    private static final int KIND_BALANCE = 1;   // Balance / BFB row
    private static final int KIND_TOTAL = 2;     // appended total row

    /**
     * Index COL_COUNT - 1 (4) is the balance column, which supplies the closing balance.
     */
    private static final int COL_COUNT = 5;

    /** Table column weights as a share of the content width (sum = 1.0). */
    private static final float[] COL_WEIGHTS = {0.15f, 0.37f, 0.15f, 0.15f, 0.18f};
    /** Numeric columns stay on one line; 0 = Date and 1 = Description wrap. */
    private static final boolean[] COL_NUMERIC = {false, false, true, true, true};

    /**
     * A4 size in PDF points (72 per inch); every coordinate below is in these units.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final float MARGIN = 36f;
    private static final float CONTENT_WIDTH = PAGE_WIDTH - 2 * MARGIN;   // 523
    private static final float TITLE_BAND_HEIGHT = 56f;
    private static final float RUNNING_HEADER_HEIGHT = 24f;
    /**
     * Space reserved at the page bottom for the footer. Rows may reach down to 842 - 36 - 26 =
     * 780.
     */
    private static final float FOOTER_HEIGHT = 26f;
    /**
     * Inner cell padding. PAD_V also places the baseline in drawSingleLine, so single-line and
     * wrapped cells start at the same top.
     */
    private static final float PAD_H = 5f;
    private static final float PAD_V = 4f;
    private static final float META_PAD = 10f;

    private static final int COLOR_PRIMARY = Color.rgb(21, 76, 133);
    private static final int COLOR_TEXT = Color.rgb(33, 33, 33);
    private static final int COLOR_MUTED = Color.rgb(115, 115, 115);
    private static final int COLOR_BORDER = Color.rgb(205, 210, 218);
    private static final int COLOR_ZEBRA = Color.rgb(245, 247, 250);
    private static final int COLOR_BALANCE_ROW = Color.rgb(226, 237, 250);
    private static final int COLOR_TOTAL_ROW = Color.rgb(214, 228, 245);
    private static final int COLOR_META_BG = Color.rgb(243, 246, 250);

    private final Context ctx;
    /**
     * Read once from the resource configuration. Changing direction later requires a new exporter,
     * because colX is computed from it.
     */
    private final boolean rtl;

    /**
     * Configured once. drawSingleLine works on a copy, so shrinking or realigning text never
     * alters these shared paints.
     */
    private final TextPaint pCell;
    private final TextPaint pCellBold;
    private final TextPaint pHead;
    private final TextPaint pTitle;
    private final TextPaint pTitleSub;
    private final TextPaint pCompany;
    private final TextPaint pTitleSmall;
    private final TextPaint pMeta;
    private final TextPaint pMetaBold;
    private final TextPaint pRunning;
    private final TextPaint pFooter;

    /**
     * Its color is reassigned before every fill, so callers must not rely on its previous color.
     */
    private final Paint pFill;
    private final Paint pLine;
    private final Paint pLineStrong;

    // Per-column x-position (visual left edge) and width \u2014 set once per instance.
    private final float[] colX = new float[COL_COUNT];
    /**
     * Widths follow COL_WEIGHTS over 523pt: roughly 78.45, 193.51, 78.45, 78.45 and 94.14.
     */
    private final float[] colW = new float[COL_COUNT];

    // Pre-measured meta box content; set by buildMeta() before pagination.
    private float metaBoxHeight;
    /**
     * These stay null until buildMeta runs. drawHeaderBlock reads them and metaBoxHeight without
     * checking.
     */
    private StaticLayout metaCustomer;
    private StaticLayout metaAccount;
    private StaticLayout metaPeriod;
    private StaticLayout metaClosing;

    /** One pre-measured table row (row height = tallest wrapped text cell). */
    private static final class Row {
        final String[] cells = new String[COL_COUNT];
        /**
         * Numeric columns keep a null layout here and are drawn from cells instead.
         */
        final StaticLayout[] layouts = new StaticLayout[COL_COUNT];   // wrapping text columns only
        int kind = KIND_NORMAL;
        /**
         * Includes PAD_V above and below; pagination and drawing both advance y by exactly this
         * value.
         */
        float height;
    }

    public StateOfAccountPdfExporter(Context context) {
        ctx = context;

        Configuration cfg = context.getResources().getConfiguration();
        rtl = cfg.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        pCell = newPaint(9f, false, COLOR_TEXT);
        pCellBold = newPaint(9f, true, COLOR_TEXT);
        pHead = newPaint(9f, true, Color.WHITE);
        pTitle = newPaint(18f, true, Color.WHITE);
        pTitleSub = newPaint(9.5f, false, Color.WHITE);
        pCompany = newPaint(17f, true, Color.WHITE);
        pTitleSmall = newPaint(11f, false, Color.WHITE);
        pMeta = newPaint(10f, false, COLOR_TEXT);
        pMetaBold = newPaint(10.5f, true, COLOR_PRIMARY);
        pRunning = newPaint(9f, false, COLOR_MUTED);
        pFooter = newPaint(8f, false, COLOR_MUTED);

        pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pFill.setStyle(Paint.Style.FILL);
        pLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        pLine.setStyle(Paint.Style.STROKE);
        pLine.setStrokeWidth(0.5f);
        pLine.setColor(COLOR_BORDER);
        pLineStrong = new Paint(Paint.ANTI_ALIAS_FLAG);
        pLineStrong.setStyle(Paint.Style.STROKE);
        pLineStrong.setStrokeWidth(1.2f);
        pLineStrong.setColor(COLOR_PRIMARY);

        // Build the column geometry. Column i is placed in text order; with an
        // RTL layout direction its x is mirrored so Date/Description end up at
        // the right edge.
        float cursor = MARGIN;
        // Cursor walks the columns in text order. In LTR, column 0 sits at x = 36. In RTL, x = 595
        // - 36 - 78.45 = 480.55, which puts Date at the right edge.
        for (int i = 0; i < COL_COUNT; i++) {
            float width = COL_WEIGHTS[i] * CONTENT_WIDTH;
            colW[i] = width;
            colX[i] = rtl ? (PAGE_WIDTH - cursor - width) : cursor;
            cursor += width;
        }
    }

    /**
     * Builds the PDF and returns the written file. Throws on I/O failure.
     */
    public File export(Statement st) throws IOException {

        // buildRows always appends a total row, so this list is never empty.
        List<Row> rows = buildRows(st);
        // The last row is the total row, and its balance cell already holds the closing balance
        // found in buildRows.
        String closingBalance = rows.isEmpty() ? "" : rows.get(rows.size() - 1).cells[COL_COUNT - 1];
        buildMeta(st, closingBalance);

        // Header block height = title band + gap + meta box + gap, measured
        // from the top margin.
        float headerBlockHeight = 66f + 12f + metaBoxHeight;
        // Height of the table header band. drawTableHeader centers its text within this height.
        float headerRowHeight = PAD_V + lineHeight(pHead) + 2 * PAD_V;
        // With the fixed margins this is 780; a row whose bottom would pass it moves to the next
        // page.
        float contentBottom = PAGE_HEIGHT - MARGIN - FOOTER_HEIGHT;

        List<List<Row>> pages = new ArrayList<>();
        List<Row> current = new ArrayList<>();
        float y = MARGIN + headerBlockHeight + headerRowHeight;
        for (Row row : rows) {
            // The isEmpty check keeps a row taller than a page on a page by itself instead of
            // leaving an empty page before it.
            if (y + row.height > contentBottom && !current.isEmpty()) {
                pages.add(current);
                current = new ArrayList<>();
                // Continuation pages start lower than MARGIN only by the running header, so more
                // rows fit there than on page one.
                y = MARGIN + RUNNING_HEADER_HEIGHT + headerRowHeight;
            }
            current.add(row);
            y += row.height;
        }
        // The final batch is always added; because of the total row it holds at least one row.
        pages.add(current);

        String title = ctx.getString(R.string.state_of_account);

        // The document is closed in the outer finally even when drawing or writing throws.
        PdfDocument doc = new PdfDocument();
        try {
            // Counts rows across pages so zebra striping continues unbroken over page breaks.
            int rowIndexOverall = 0;
            for (int p = 0; p < pages.size(); p++) {
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                        PAGE_WIDTH, PAGE_HEIGHT, p + 1).create();
                // Every startPage is paired with finishPage before the next page begins, as
                // PdfDocument requires.
                PdfDocument.Page page = doc.startPage(info);
                Canvas canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);

                float tableTop;
                if (p == 0) {
                    drawHeaderBlock(canvas, title, st);
                    tableTop = MARGIN + headerBlockHeight;
                } else {
                    // For example, "Acme  |  State of Account  -  Client"; the company prefix
                    // appears only when companyName is non-empty.
                    String label = title + "  -  " + nz(st.clientName);
                    if (!TextUtils.isEmpty(st.companyName)) {
                        label = st.companyName.trim() + "  |  " + label;
                    }
                    drawRunningHeader(canvas, label);
                    tableTop = MARGIN + RUNNING_HEADER_HEIGHT;
                }

                // Drawn on every page, which repeats the header row.
                drawTableHeader(canvas, tableTop, headerRowHeight);

                float rowY = tableTop + headerRowHeight;
                for (Row row : pages.get(p)) {
                    // Odd overall indexes get the zebra tint; drawRow overrides this for balance
                    // and total rows.
                    drawRow(canvas, row, rowY, rowIndexOverall % 2 == 1);
                    rowY += row.height;
                    rowIndexOverall++;
                }

                // Column separators and the table frame, drawn once over all rows.
                for (int c = 1; c < COL_COUNT; c++) {
                    // The separator sits between column c and c-1. That is column c's left edge in
                    // LTR and its right edge in RTL, where text order runs right to left.
                    float sx = rtl ? colX[c] + colW[c] : colX[c];
                    canvas.drawLine(sx, tableTop + headerRowHeight, sx, rowY, pLine);
                }
                // The frame spans from the header top to the bottom of the last drawn row, so a
                // short last page gets a short frame.
                canvas.drawRect(MARGIN, tableTop, MARGIN + CONTENT_WIDTH, rowY, pLine);

                drawFooter(canvas, st, p + 1, pages.size());
                doc.finishPage(page);
            }

            File dir = new File(ctx.getCacheDir(), "pdf");
            // An existing folder is reused; only a failed creation aborts the export.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("Cannot create folder " + dir.getAbsolutePath());
            }
            // Deletes PDFs in this folder older than a day before adding the new one.
            cleanOldFiles(dir);

            // Locale.US keeps ASCII digits in the file name whatever the device locale.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                    .format(new Date());
            File out = new File(dir,
                    "StateOfAccount_" + safeFileName(st.clientName) + "_" + stamp + ".pdf");

            // The stream is closed in its own finally; the document itself is closed afterward by
            // the outer finally.
            FileOutputStream fos = new FileOutputStream(out);
            try {
                doc.writeTo(fos);
                fos.flush();
            } finally {
                fos.close();
            }
            return out;
        } finally {
            doc.close();
        }
    }

    // ------------------------------------------------------------------
    // Rows & measurement
    // ------------------------------------------------------------------

    private List<Row> buildRows(Statement st) {
        List<Row> out = new ArrayList<>();
        double totalDebit = 0;
        double totalCredit = 0;
        String closingBalance = "";

        for (Map<String, String> m : st.rows) {
            // Normalized with Locale.ROOT so the comparisons below do not depend on the device
            // locale.
            String type = get(m, "TransactionType").trim().toUpperCase(Locale.ROOT);
            Row row = new Row();
            row.cells[0] = formatDate(get(m, "TransactionDate"));

            // Balance rows show only a label and an amount and are left out of the debit and
            // credit totals.
            if (type.equals("BALANCE") || type.equals("BFB") || type.equals("BBF_BALANCE")) {
                row.kind = KIND_BALANCE;
                // A plain BALANCE row gets the balance label; BFB and BBF_BALANCE rows get the
                // old-balance label.
                String label = ctx.getString(type.equals("BALANCE")
                        ? R.string.balance : R.string.old_balance);
                String desc = get(m, "TransactionDescription").trim();
                // The description is dropped when it is empty or repeats the label, so the label
                // never appears twice; otherwise the result is "label - description".
                row.cells[1] = desc.isEmpty() || desc.equalsIgnoreCase(label)
                        ? label : label + " - " + desc;
                row.cells[2] = "";
                row.cells[3] = "";
                row.cells[4] = get(m, "TransactionAmount");
            } else {
                // parse() returns 0 for blank or non-numeric text, so a bad value adds nothing to
                // the totals.
                double debit = parse(get(m, "DebitAmountValue"));
                double credit = parse(get(m, "CreditAmountValue"));
                totalDebit += debit;
                totalCredit += credit;
                row.cells[1] = get(m, "TransactionDescription");
                // The preformatted amount is shown only when its numeric value is nonzero, which
                // leaves zero cells blank.
                row.cells[2] = debit != 0 ? get(m, "DebitAmount") : "";
                row.cells[3] = credit != 0 ? get(m, "CreditAmount") : "";
                row.cells[4] = get(m, "TransactionBalanceByLine");
            }

            // Tracks the last non-empty balance, so trailing rows with no balance keep the earlier
            // value.
            if (!row.cells[COL_COUNT - 1].isEmpty()) {
                closingBalance = row.cells[COL_COUNT - 1];
            }
            measureRow(row);
            out.add(row);
        }

        Row total = new Row();
        total.kind = KIND_TOTAL;
        total.cells[0] = "";
        // The total row has no date. Its debit and credit cells are recomputed sums, and its
        // balance is the last seen balance.
        total.cells[1] = ctx.getString(R.string.pdf_total);
        total.cells[2] = money(totalDebit, st.currencySymbol);
        total.cells[3] = money(totalCredit, st.currencySymbol);
        total.cells[4] = closingBalance;
        measureRow(total);
        out.add(total);

        return out;
    }

    /**
     * Only Date and Description can wrap, so row height is the tallest of their layouts or one
     * line, whichever is taller. An empty cell still measures as one line.
     */
    private void measureRow(Row row) {
        TextPaint paint = row.kind == KIND_NORMAL ? pCell : pCellBold;
        float height = lineHeight(paint);
        for (int c = 0; c < COL_COUNT; c++) {
            if (COL_NUMERIC[c]) {
                continue;   // numeric columns stay on a single line
            }
            row.layouts[c] = makeLayout(row.cells[c], paint, colW[c] - 2 * PAD_H);
            height = Math.max(height, row.layouts[c].getHeight());
        }
        // For example, a description that wraps to three 9pt lines sets the height to 4 + three
        // line heights + 4.
        row.height = PAD_V + height + PAD_V;
    }

    private void buildMeta(Statement st, String closingBalance) {
        // Each half of the box loses META_PAD on both sides: 523 / 2 - 20 = 241.5.
        float colWidth = CONTENT_WIDTH / 2f - 2 * META_PAD;

        boolean hasFrom = !TextUtils.isEmpty(st.fromDate);
        boolean hasTo = !TextUtils.isEmpty(st.toDate);
        String period;
        if (!hasFrom && !hasTo) {
            period = ctx.getString(R.string.pdf_all_dates);
        } else {
            // An open end shows "...", so a period with only a start date reads "start  -  ...".
            period = (hasFrom ? st.fromDate : "...") + "  -  " + (hasTo ? st.toDate : "...");
        }

        metaCustomer = makeLayout(ctx.getString(R.string.customer) + ": " + nz(st.clientName),
                pMeta, colWidth);
        metaAccount = makeLayout(ctx.getString(R.string.acc_number) + ": " + nz(st.accountNumber),
                pMeta, colWidth);
        metaPeriod = makeLayout(ctx.getString(R.string.pdf_period) + ": " + period,
                pMeta, colWidth);
        metaClosing = makeLayout(ctx.getString(R.string.pdf_closing_balance) + ": " + nz(closingBalance),
                pMetaBold, colWidth);

        // Each half stacks two layouts with a 4pt gap, and the box fits the taller half plus
        // padding.
        float leftHeight = metaCustomer.getHeight() + 4f + metaAccount.getHeight();
        float rightHeight = metaPeriod.getHeight() + 4f + metaClosing.getHeight();
        metaBoxHeight = Math.max(leftHeight, rightHeight) + META_PAD * 2;
    }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------

    private void drawHeaderBlock(Canvas c, String title, Statement st) {
        // Primary title band with company + document title (start side) and the
        // statement date (end side).
        pFill.setColor(COLOR_PRIMARY);
        c.drawRoundRect(new RectF(MARGIN, MARGIN, MARGIN + CONTENT_WIDTH,
                MARGIN + TITLE_BAND_HEIGHT), 6f, 6f, pFill);

        // The title takes 58% of the band (about 303pt), and the statement date uses the rest
        // minus 6pt.
        float leftW = CONTENT_WIDTH * 0.58f;
        // sideX mirrors the title to the right side of the band in RTL.
        float titleX = sideX(6f, leftW - 6f);
        if (!TextUtils.isEmpty(st.companyName)) {
            float blockHeight = lineHeight(pCompany) + 2f + lineHeight(pTitleSmall);
            // Centers the company and title pair vertically. The -4 offsets the PAD_V that
            // drawSingleLine adds to its top.
            float cy = MARGIN + (TITLE_BAND_HEIGHT - blockHeight) / 2f - 4f;
            drawSingleLine(c, st.companyName.trim(), pCompany, titleX, leftW - 6f, cy, false);
            drawSingleLine(c, title, pTitleSmall, titleX, leftW - 6f,
                    cy + lineHeight(pCompany) + 2f, false);
        } else {
            float ty = MARGIN + (TITLE_BAND_HEIGHT - lineHeight(pTitle)) / 2f - 4f;
            drawSingleLine(c, title, pTitle, titleX, leftW - 6f, ty, false);
        }

        // The statement date is the export moment, formatted with a fixed pattern rather than the
        // device locale.
        String stamp = ctx.getString(R.string.statement_date)
                + ": " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
        float dateX = sideX(leftW, CONTENT_WIDTH - leftW - 6f);
        float dateTop = MARGIN + (TITLE_BAND_HEIGHT - lineHeight(pTitleSub)) / 2f - 4f;
        drawSingleLine(c, stamp, pTitleSub, dateX, CONTENT_WIDTH - leftW - 6f, dateTop, true);

        // Meta box.
        float metaTop = MARGIN + TITLE_BAND_HEIGHT + 10f;
        // Its height comes from buildMeta, so the box always fits the measured text.
        RectF box = new RectF(MARGIN, metaTop, MARGIN + CONTENT_WIDTH, metaTop + metaBoxHeight);
        pFill.setColor(COLOR_META_BG);
        c.drawRoundRect(box, 6f, 6f, pFill);
        // The border is stroked after the fill so the fill does not cover it.
        c.drawRoundRect(box, 6f, 6f, pLine);

        float half = CONTENT_WIDTH / 2f;
        float colWidth = half - 2 * META_PAD;
        float contentTop = metaTop + META_PAD;
        // Customer and account stack in the start half, period and closing balance in the end
        // half, each 4pt below the layout above it.
        drawLayout(c, metaCustomer, sideX(META_PAD, colWidth), contentTop);
        drawLayout(c, metaAccount, sideX(META_PAD, colWidth),
                contentTop + metaCustomer.getHeight() + 4f);
        drawLayout(c, metaPeriod, sideX(half + META_PAD, colWidth), contentTop);
        drawLayout(c, metaClosing, sideX(half + META_PAD, colWidth),
                contentTop + metaPeriod.getHeight() + 4f);
    }

    private void drawRunningHeader(Canvas c, String text) {
        float top = MARGIN;
        drawSingleLine(c, text, pRunning, MARGIN, CONTENT_WIDTH,
                top, false);
        // The rule sits 6pt above where the table starts (y = 54), leaving room under the label.
        float lineY = MARGIN + RUNNING_HEADER_HEIGHT - 6f;
        c.drawLine(MARGIN, lineY, MARGIN + CONTENT_WIDTH, lineY, pLine);
    }

    private void drawTableHeader(Canvas c, float top, float height) {
        pFill.setColor(COLOR_PRIMARY);
        c.drawRect(MARGIN, top, MARGIN + CONTENT_WIDTH, top + height, pFill);

        String[] headers = {
                ctx.getString(R.string.pdf_col_date),
                ctx.getString(R.string.pdf_col_description),
                ctx.getString(R.string.pdf_col_debit),
                ctx.getString(R.string.pdf_col_credit),
                ctx.getString(R.string.pdf_col_balance),
        };
        // Same -4 offset as the title band: drawSingleLine adds PAD_V back, which centers the text
        // in the band.
        float textTop = top + (height - lineHeight(pHead)) / 2f - 4f;
        for (int i = 0; i < COL_COUNT; i++) {
            drawSingleLine(c, headers[i], pHead, colX[i], colW[i], textTop, COL_NUMERIC[i]);
        }
    }

    private void drawRow(Canvas c, Row row, float top, boolean zebra) {
        int bg = Color.WHITE;
        if (row.kind == KIND_TOTAL) {
            bg = COLOR_TOTAL_ROW;
        } else if (row.kind == KIND_BALANCE) {
            bg = COLOR_BALANCE_ROW;
        } else if (zebra) {
            bg = COLOR_ZEBRA;
        }
        pFill.setColor(bg);
        c.drawRect(MARGIN, top, MARGIN + CONTENT_WIDTH, top + row.height, pFill);

        TextPaint paint = row.kind == KIND_NORMAL ? pCell : pCellBold;
        for (int i = 0; i < COL_COUNT; i++) {
            if (COL_NUMERIC[i]) {
                // Numeric cells are drawn from the row top with end alignment, shrinking when
                // wider than the column.
                drawSingleLine(c, row.cells[i], paint, colX[i], colW[i], top, true);
            } else {
                // Wrapped layouts are inset by the cell padding on both axes to match single-line
                // cells.
                drawLayout(c, row.layouts[i], colX[i] + PAD_H, top + PAD_V);
            }
        }

        if (row.kind == KIND_TOTAL) {
            // The strong rule marks the total row above its background.
            c.drawLine(MARGIN, top, MARGIN + CONTENT_WIDTH, top, pLineStrong);
        }
        c.drawLine(MARGIN, top + row.height, MARGIN + CONTENT_WIDTH, top + row.height, pLine);
    }

    private void drawFooter(Canvas c, Statement st, int current, int total) {
        // With the fixed margins the footer rule is at y = 788, inside the reserved footer space.
        float y = PAGE_HEIGHT - MARGIN - FOOTER_HEIGHT + 8f;
        c.drawLine(MARGIN, y, MARGIN + CONTENT_WIDTH, y, pLine);
        float textY = y + 2f;

        float half = CONTENT_WIDTH / 2f;
        if (!TextUtils.isEmpty(st.printedBy)) {
            String printed = ctx.getString(R.string.printed_by) + ": " + st.printedBy;
            drawSingleLine(c, printed, pFooter, sideX(0, half), half, textY, false);
        }
        // The localized format receives the 1-based page number and the page count.
        String page = ctx.getString(R.string.pdf_page_x_of_y, current, total);
        // The page text takes the end half, so it moves to the left half in RTL.
        drawSingleLine(c, page, pFooter, sideX(half, half), half, textY, true);
    }

    // ------------------------------------------------------------------
    // Primitives
    // ------------------------------------------------------------------

    /**
     * Draws one line of text inside a cell starting at left edge {@code x},
     * width {@code w}, top {@code top}. Shrinks the text if it is wider than
     * the cell; end alignment is mirrored when the layout direction is RTL.
     */
    private void drawSingleLine(Canvas c, String text, TextPaint style, float x, float w,
                                float top, boolean preferEnd) {
        // Empty or null text draws nothing, which leaves blank amount cells empty.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TextPaint p = new TextPaint(style);
        float available = w - 2 * PAD_H;
        float textWidth = p.measureText(text);
        // Shrinks the text to fit. For example, text measuring 120pt in a 78.45pt column (68.45pt
        // usable) at size 9 becomes about 9 × 68.45 / 120 ≈ 5.13.
        if (textWidth > available && textWidth > 0) {
            p.setTextSize(style.getTextSize() * available / textWidth);
        }
        // The requested end alignment flips under RTL, so "end" means right in LTR and left in
        // RTL.
        boolean alignEnd = preferEnd != rtl;
        p.setTextAlign(alignEnd ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // The baseline uses the unshrunk font's ascent, so shrunk text keeps the same top position
        // as its neighbors.
        float baseline = top + PAD_V - style.getFontMetrics().ascent;
        c.drawText(text, alignEnd ? x + w - PAD_H : x + PAD_H, baseline, p);
    }

    private void drawLayout(Canvas c, StaticLayout layout, float x, float y) {
        if (layout == null) {
            return;
        }
        // Translating inside save/restore keeps the layout's local coordinates from shifting later
        // drawing.
        c.save();
        c.translate(x, y);
        layout.draw(c);
        c.restore();
    }

    private StaticLayout makeLayout(String text, TextPaint paint, float width) {
        if (text == null) {
            text = "";
        }
        // Width is truncated to whole pixels and kept at least 1, which StaticLayout needs to
        // build.
        return new StaticLayout(text, paint, Math.max(1, (int) width),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);
    }

    /** Visual x for an element whose logical start sits at offset {@code startOffset}. */
    private float sideX(float startOffset, float elementWidth) {
        // In RTL the element's far edge is measured from the right margin. For example,
        // sideX(261.5, 261.5) gives 36 in RTL and 297.5 in LTR.
        return rtl ? PAGE_WIDTH - MARGIN - startOffset - elementWidth
                : MARGIN + startOffset;
    }

    /**
     * Full line height from ascent to descent (ascent is negative), without extra leading.
     */
    private static float lineHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private static TextPaint newPaint(float size, boolean bold, int color) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(Typeface.create(Typeface.DEFAULT,
                bold ? Typeface.BOLD : Typeface.NORMAL));
        p.setTextSize(size);
        p.setColor(color);
        return p;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static String money(double value, String symbol) {
        // Trimmed so an empty symbol leaves no trailing space.
        return (clsCommon.getMoneyFormattedAutoDecimalPlaces(value) + " " + nz(symbol)).trim();
    }

    private static String formatDate(String value) {
        if (value == null) {
            return "";
        }
        // Keeps only the part before the first 'T', turning "yyyy-MM-ddTHH:mm" into "yyyy-MM-dd".
        // A value that starts with 'T' or has none is kept whole.
        int i = value.indexOf('T');
        return i > 0 ? value.substring(0, i) : value;
    }

    private static double parse(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String get(Map<String, String> map, String key) {
        // A null map or missing key gives "" so callers can chain trim() and equals without
        // checks.
        String v = map == null ? null : map.get(key);
        return v == null ? "" : v;
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }

    private static String safeFileName(String name) {
        // Runs of path-reserved characters or whitespace become one underscore, so "A / B" becomes
        // "A_B".
        String base = nz(name).trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (base.isEmpty()) {
            base = "Customer";
        }
        // Caps the name part at 40 characters; blank names fall back to "Customer".
        return base.length() > 40 ? base.substring(0, 40) : base;
    }

    private static void cleanOldFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // 24 hours in milliseconds (86,400,000). Only regular .pdf files older than this are
        // removed.
        long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".pdf") && f.lastModified() < cutoff) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }
}
