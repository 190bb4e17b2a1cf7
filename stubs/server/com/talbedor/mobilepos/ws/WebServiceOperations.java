// Small replacement for the MobilePOS web service (MobilePOS_WS_Main.asmx), written from the client's
// side (wsSoapFunctions and its callers): the back office behind WebServiceServer. It keeps its data in
// memory, loaded at start from a seed file, stores what the app publishes, and answers the 35
// operations with the JSON their callers read. Balances, stock, statements and the daily summaries are
// computed from the stored invoices, vouchers and warehouse transfers.
package com.talbedor.mobilepos.ws;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WebServiceOperations {

    /** A refusal, answered as {"result":false,"error":CODE}. */
    private static final class Refused extends Exception {
        Refused(String code) {
            super(code);
        }
    }

    private interface Operation {
        JSONObject run(Request r) throws Exception;
    }

    /** The parameters of one call, by name. A missing or null (i:null) value reads as "" or 0. */
    private static final class Request {
        private final Map<String, String> values;

        Request(Map<String, String> values) {
            this.values = values;
        }

        String s(String name) {
            String v = values.get(name);
            return v == null ? "" : v;
        }

        double d(String name) {
            String v = s(name).trim();
            double x = v.isEmpty() ? 0 : Double.parseDouble(v);
            return Double.isNaN(x) || Double.isInfinite(x) ? 0 : x;
        }

        int i(String name) {
            return (int) d(name);
        }

        boolean b(String name) {
            String v = s(name).trim();
            if (v.equalsIgnoreCase("true") || v.equals("1")) {
                return true;
            }
            if (v.isEmpty() || v.equalsIgnoreCase("false") || v.equals("0")) {
                return false;
            }
            throw new IllegalArgumentException("Invalid Boolean value '" + v + "' for " + name + ".");
        }
    }

    /** One stock line: an invoice line, or one side of a warehouse transfer. */
    private static final class Move {
        final String date, type;
        final long seq;
        final int number, userID, clientID, currencyID, itemID, warehouseID;
        final double quantity, price;
        double stockAfter;

        Move(JSONObject doc, String type, int number, int itemID, int warehouseID, double quantity, double price, int currencyID) {
            this.date = dateOf(doc);
            this.seq = doc.optLong("Seq");
            this.type = type;
            this.number = number;
            this.userID = doc.optInt("UserID");
            this.clientID = doc.optInt("ClientID");
            this.currencyID = currencyID;
            this.itemID = itemID;
            this.warehouseID = warehouseID;
            this.quantity = quantity;
            this.price = price;
        }
    }

    private static final List<String> INVOICE_TYPES = Arrays.asList("SI", "RS", "PI", "RP");
    private static final Map<String, String> TYPE_TEXT = new HashMap<>();
    static {
        String[] texts = {"SI", "Sale", "RS", "Return sale", "PI", "Purchase", "RP", "Return purchase",
                "RV", "Receipt", "PV", "Payment", "TO", "Transfer out", "TI", "Transfer in"};
        for (int i = 0; i < texts.length; i += 2) {
            TYPE_TEXT.put(texts[i], texts[i + 1]);
        }
    }
    private static final String[] USER_FLAGS = {"MobileUserCanUseSaleInvoice", "MobileUserCanUseReceivePayment",
            "MobileUserCanUseStateOfAccount", "MobileUserCanUseSalesSummary", "MobileUserCanUseStockMovement",
            "MobileUserCanUseCashSummary", "MobileUserCanUseAddUpdateItems", "MobileUserCanUseCustomers",
            "MobileUserCanUseNotes", "MobileUserCanUseInvoiceOrder", "MobileUserCanUseWarehouseTransfer",
            "MobileUserCanUseInventory", "MobileUserIsAdmin", "MobileUserCanEditInvoice", "MobileUserCanEditPayment",
            "MobileUserCanUsePurchaseInvoice", "MobileUserGetTransactionCurrentLocation",
            "MobileUserGetCustomerLastPriceOnSale", "MobileUserCanSellItemsWithStockBelowAvailableQuantity",
            "MobileUserCanSellItemsUnderCost", "MobileUserCanChangeTransactionDate"};
    private static final Pattern DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})(?:[ T](\\d{2}:\\d{2})(:\\d{2})?.*)?");
    private static final Comparator<JSONObject> BY_DATE =
            Comparator.comparing(WebServiceOperations::dateOf).thenComparingLong(o -> o.optLong("Seq"));

    private final JSONObject settings, parameters;
    private final List<JSONObject> currencies, warehouses, categories, items, clients, salesmen, users, clientItemPrices;
    private final List<JSONObject> invoices = new ArrayList<>(), vouchers = new ArrayList<>(), orders = new ArrayList<>(),
            warehouseTransfers = new ArrayList<>(), inventories = new ArrayList<>(), stockTransfers = new ArrayList<>();
    /** The last number given, per invoice type and per kind of document. */
    private final Map<String, Integer> lastNumbers = new HashMap<>();
    private long seq;

    WebServiceOperations(String seedFile) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        settings = seed.getJSONObject("Settings");
        parameters = seed.getJSONObject("ApplicationParameters");
        currencies = list(seed, "Currencies");
        warehouses = list(seed, "Warehouses");
        categories = list(seed, "ItemCategories");
        items = list(seed, "Items");
        clients = list(seed, "Clients");
        salesmen = list(seed, "Salesmen");
        users = list(seed, "Users");
        clientItemPrices = list(seed, "ClientItemPrices");
    }

    /** Runs one operation and returns its JSON text; an unknown operation or a bad value throws IllegalArgumentException. */
    synchronized String call(String name, Map<String, String> params) throws Exception {
        Operation operation = operation(name);
        if (operation == null) {
            throw new IllegalArgumentException("Unknown operation " + name + ".");
        }
        Request r = new Request(params);
        try {
            if (!name.equals("testWebServiceProtocol") && !isKeyValid(r.s("strAuthenticationKey"))) {
                throw new Refused("UNAUTHENTICATED_USER");
            }
            return operation.run(r).toString();
        } catch (Refused e) {
            return new JSONObject().put("result", false).put("error", e.getMessage()).toString();
        }
    }

    private Operation operation(String name) {
        switch (name) {
            case "deleteInvoiceForMobile": return this::deleteInvoiceForMobile;
            case "deleteTransactionForMobile": return this::deleteTransactionForMobile;
            case "updateInvoiceForMobileApp": return this::updateInvoiceForMobileApp;
            case "selectInvoiceForEditForMobile": return this::selectInvoiceForEditForMobile;
            case "selectStockMovementDetailsForMobile": return this::selectStockMovementDetailsForMobile;
            case "selectStockMovementForMobile": return this::selectStockMovementForMobile;
            case "selectItemCategoryForMobileApp": return r -> rows(categories, "ItemCategoryID", "ItemCategoryDescription");
            case "testWebServiceProtocol": return r -> ok().put("text", "Server OK: " + r.s("text"));
            case "selectCashSummaryForMobile": return this::selectCashSummaryForMobile;
            case "selectDailySalesSummaryForMobile": return this::selectDailySalesSummaryForMobile;
            case "loginUserForMobile": return this::loginUserForMobile;
            case "insertTransaction": return this::insertTransaction;
            case "insertInventory": return this::insertInventory;
            case "insertStockTransfer": return this::insertStockTransfer;
            case "insertWarehouseTransfer": return this::insertWarehouseTransfer;
            case "insertQuotationForWebService": return this::insertQuotationForWebService;
            case "insertInvoiceForMobileApp": return this::insertInvoiceForMobileApp;
            case "insertClient": return this::insertClient;
            case "insertItemCategory": return this::insertItemCategory;
            case "insertItem": return r -> saveItem(r, null);
            case "updateItem": return r -> saveItem(r, need(find(items, "ItemID", r.i("intItemID")), "ITEM_NOT_FOUND"));
            case "getInvoiceNumberInsertedAndAccountBalance": return this::getInvoiceNumberInsertedAndAccountBalance;
            case "getClientBalance": return r -> balanceReply(client(r.i("intClientID")));
            case "selectInvoiceForMobileForPrint": return r -> printRows(invoice(r.s("strInvoiceType"), r.i("intInvoiceNumber")));
            case "selectLastInvoiceForMobileForPrint": return this::selectLastInvoiceForMobileForPrint;
            case "selectLastReceipt": return this::selectLastReceipt;
            case "selectStateOfAccountWithBBF":
                return r -> statement(client(r.i("intClientID")), day(r.s("strFromDate")), day(r.s("strToDate")));
            case "selectStateOfAccount": return r -> statement(clientByAccount(r.s("strAccNumber")), "", "");
            case "selectWarehouseInfoForMobileApp": return r -> rows(warehouses, "WarehouseID", "WarehouseName", "IsDefault");
            case "selectApplicationParametersForMobile": return this::selectApplicationParametersForMobile;
            case "selectClientInfoForMobileApp": return this::selectClientInfoForMobileApp;
            case "selectItemInfoForMobileApp": return this::selectItemInfoForMobileApp;
            case "selectAllClientItemPrice": return this::selectAllClientItemPrice;
            case "selectAllUsersForMobile": return r -> rows(users, "UserID", "UserName", "FullName");
            case "selectAllSalesmanForMobile": return r -> rows(salesmen, "SalesmanID", "SalesmanName");
            default: return null;
        }
    }

    // ---------------------------------------------------------------- authentication

    /** MD5 of token + "@" + yyyy-dd/MM_HH for any device hour within the window around UTC now. */
    private boolean isKeyValid(String key) throws Exception {
        if (!settings.optBoolean("CheckAuthenticationKey", true)) {
            return true;
        }
        String token = settings.optString("SecurityPasswordToken", "");
        int window = settings.optInt("AuthenticationKeyWindowHours", 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-dd/MM_HH", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        long now = System.currentTimeMillis();
        for (int hour = -window; hour <= window; hour++) {
            String text = token + "@" + format.format(new Date(now + hour * 3600000L));
            String expected = String.format("%032x", new BigInteger(1, md5.digest(text.getBytes(StandardCharsets.UTF_8))));
            if (expected.equalsIgnoreCase(key.trim())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- login and imports

    private JSONObject loginUserForMobile(Request r) throws Exception {
        JSONObject user = null;
        for (JSONObject u : users) {
            if (u.getString("UserName").equalsIgnoreCase(r.s("strUserName").trim())) {
                user = u;
            }
        }
        if (user == null || !user.getString("Password").equals(r.s("strUserPassword"))) {
            throw new Refused("WRONG_USER_CREDENTIALS");
        }
        if (!user.getBoolean("IsActive")) {
            throw new Refused("USER_INACTIVE");
        }
        JSONObject row = pick(user, "UserID", "UserName", "FullName", "IsAdmin", "DefaultWarehouseID", "FCMUserTopic")
                .put("FCMTopicAllUsers", settings.getString("FCMTopicAllUsers"))
                .put("MobileUserCustomerClientID", customerClientID(user) == 0 ? JSONObject.NULL : customerClientID(user));
        for (String flag : USER_FLAGS) {
            row.put(flag, user.optBoolean(flag));
        }
        return ok().put("dtResultData", new JSONArray().put(row));
    }

    private JSONObject selectApplicationParametersForMobile(Request r) throws Exception {
        JSONArray currencyRows = new JSONArray();
        for (JSONObject c : currencies) {
            currencyRows.put(pick(c, "CurrencyID", "CurrencySymbol", "CurrencyRate", "IsDefault", "ExchangeOperation"));
        }
        JSONObject data = new JSONObject()
                .put("dtApplicationParameters", new JSONArray().put(pick(parameters, "CompanyName", "CompanyAddress",
                        "CompanyPhoneNumber", "CompanyRegistrationNumber", "CurrencyRate", "VATPercentage", "VATCurrencyRate",
                        "ItemSaleCurrencyID", "AutoSearchForItemsInMobileApp", "AutoSearchForClientsInMobileApp",
                        "ShowAllAccountTypesInInvoiceForMobileApp")))
                .put("dtCurrency", currencyRows);
        return ok().put("dsResultData", data);
    }

    /** Every client, or only the user's own customer account when the user has one. */
    private JSONObject selectClientInfoForMobileApp(Request r) throws Exception {
        JSONObject user = find(users, "UserID", r.i("intUserID"));
        int onlyClientID = user == null ? 0 : customerClientID(user);
        JSONArray rows = new JSONArray();
        for (JSONObject c : clients) {
            if (onlyClientID == 0 || c.getInt("ClientID") == onlyClientID) {
                rows.put(pick(c, "ClientID", "AccountType", "AccountNumber", "ClientName", "CurrencyID", "Address",
                        "PhoneNumber", "EmailAddress", "GoogleMapLocationURL", "DefaultItemPriceType", "ClientCode")
                        .put("CurrentBalance", balance(c)).put("BalanceDate", now()));
            }
        }
        return ok().put("dtResultData", rows);
    }

    /** Items with their stock in the user's default warehouse. */
    private JSONObject selectItemInfoForMobileApp(Request r) throws Exception {
        int warehouseID = reportWarehouseID(r.i("intUserID"));
        List<Move> moves = moves();
        JSONArray rows = new JSONArray();
        for (JSONObject item : items) {
            rows.put(pick(item, "ItemID", "ItemName", "ItemBarcode", "ItemCode", "SalePrice", "SalePriceCurrencyID",
                    "CostPrice", "CostPriceCurrencyID", "WholesalePrice1", "WholesalePrice2", "ItemCategoryID",
                    "UnitType", "UnitPacking")
                    .put("ItemQuantity", stock(moves, item.getInt("ItemID"), warehouseID)));
        }
        return ok().put("dtResultData", rows);
    }

    /** The seeded client prices, overridden by the price of the latest sale line per client and item. */
    private JSONObject selectAllClientItemPrice(Request r) throws Exception {
        Map<String, JSONObject> prices = new LinkedHashMap<>();
        for (JSONObject p : clientItemPrices) {
            prices.put(p.getInt("ClientID") + ":" + p.getInt("ItemID"),
                    pick(p, "ClientID", "ItemID", "ItemSalePrice", "ItemSalePriceCurrencyID"));
        }
        for (JSONObject inv : sorted(invoices)) {
            if (inv.getString("InvoiceType").equals("SI")) {
                JSONArray lines = inv.getJSONArray("Details");
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.getJSONObject(i);
                    prices.put(inv.getInt("ClientID") + ":" + line.getInt("ItemID"), new JSONObject()
                            .put("ClientID", inv.getInt("ClientID")).put("ItemID", line.getInt("ItemID"))
                            .put("ItemSalePrice", line.getDouble("ItemPrice"))
                            .put("ItemSalePriceCurrencyID", inv.getInt("CurrencyID")));
                }
            }
        }
        return ok().put("dtResultData", new JSONArray(prices.values()));
    }

    // ---------------------------------------------------------------- publishing from the app

    private JSONObject insertInvoiceForMobileApp(Request r) throws Exception {
        JSONObject inv = invoiceFrom(r);
        int number = nextNumber(inv.getString("InvoiceType"));
        inv.put("InvoiceNumber", number).put("Seq", ++seq)
                .put("GoogleMapLocationURL", r.s("strGoogleMapLocationURL"))
                .put("LocationFoundDate", r.s("strLocationFoundDate"));
        invoices.add(inv);
        return ok().put("invoiceNumber", number);
    }

    /** Replaces the header and all lines of an invoice, keeping its number. */
    private JSONObject updateInvoiceForMobileApp(Request r) throws Exception {
        JSONObject old = need(invoice(r.s("strInvoiceType"), r.i("intInvoiceNumber")), "INVOICE_NOT_FOUND");
        JSONObject inv = invoiceFrom(r);
        inv.put("InvoiceNumber", old.getInt("InvoiceNumber")).put("Seq", old.getLong("Seq"))
                .put("GoogleMapLocationURL", old.getString("GoogleMapLocationURL"))
                .put("LocationFoundDate", old.getString("LocationFoundDate"));
        invoices.set(invoices.indexOf(old), inv);
        return ok().put("invoiceNumber", inv.getInt("InvoiceNumber"));
    }

    private JSONObject invoiceFrom(Request r) throws Exception {
        String type = r.s("strInvoiceType").trim().toUpperCase(Locale.ROOT);
        if (!INVOICE_TYPES.contains(type)) {
            throw new Refused("INVALID_INVOICE_TYPE");
        }
        JSONObject client = client(r.i("intClientID"));
        currency(r.i("intCurrencyID"));
        need(find(warehouses, "WarehouseID", r.i("intWarehouseID")), "WAREHOUSE_NOT_FOUND");
        return new JSONObject().put("InvoiceType", type)
                .put("ReferenceNumber", r.s("strReferenceNumber"))
                .put("IsPayedCash", r.b("blnIsPayedCash"))
                .put("ClientID", client.getInt("ClientID"))
                .put("ClientName", r.s("strClientName"))
                .put("AccountNumber", r.s("strAccountNumber"))
                .put("ClientPhoneNumber", r.s("strClientPhoneNumber"))
                .put("InvoiceDate", documentDate(r.s("strInvoiceDate")))
                .put("CurrencyID", r.i("intCurrencyID"))
                .put("InvoiceTotal", r.d("dblInvoiceTotal"))
                .put("DiscountAmount", r.d("dblDiscountAmount"))
                .put("CurrencyRate", r.d("dblCurrencyRate"))
                .put("VatPercentage", r.d("dblVatPercentage"))
                .put("VatAmount", r.d("dblVatAmount"))
                .put("InvoiceNetTotal", r.d("dblInvoiceNetTotal"))
                .put("VATCurrencyRate", r.d("dblVATCurrencyRate"))
                .put("UserID", r.i("intUserID"))
                .put("SalesmanID", r.i("intSalesmanID"))
                .put("WarehouseID", r.i("intWarehouseID"))
                .put("Details", lines(r.s("strInvoiceDetailsJSON"), false));
    }

    private JSONObject insertTransaction(Request r) throws Exception {
        String type = r.s("strTransactionType").trim().toUpperCase(Locale.ROOT);
        if (!type.equals("RV") && !type.equals("PV")) {
            throw new Refused("INVALID_TRANSACTION_TYPE");
        }
        JSONObject client = client(r.i("intClientID"));
        currency(r.i("intCurrencyID"));
        int number = nextNumber("Transaction");
        vouchers.add(new JSONObject().put("TransactionNumber", number).put("TransactionType", type)
                .put("DeviceTransactionID", r.i("intTransactionID"))
                .put("TransactionDate", documentDate(r.s("strTransactionDate")))
                .put("ClientID", client.getInt("ClientID"))
                .put("AccountNumber", r.s("strAccountNumber"))
                .put("ClientName", r.s("strClientName"))
                .put("TransactionAmount", r.d("dblTransactionAmount"))
                .put("CurrencyRate", r.d("dblCurrencyRate"))
                .put("CurrencyID", r.i("intCurrencyID"))
                .put("UserID", r.i("intUserID"))
                .put("Seq", ++seq));
        return ok().put("transactionNumber", number);
    }

    /** Stores a stock count; its lines name items by barcode (or code). It does not change stock. */
    private JSONObject insertInventory(Request r) throws Exception {
        int id = nextNumber("Inventory");
        inventories.add(new JSONObject().put("InventoryID", id).put("DeviceInventoryID", r.i("intInventoryID"))
                .put("InventoryDate", documentDate(r.s("strInventoryDate"))).put("Salesman", r.s("strSalesman"))
                .put("InventoryTotal", r.d("intInventoryTotal"))
                .put("Details", lines(r.s("strInventoryDetailsJSON"), true)));
        return ok().put("inventoryID", id);
    }

    /** The legacy salesman-to-salesman transfer: the header and the raw lines are kept. */
    private JSONObject insertStockTransfer(Request r) throws Exception {
        try {
            new JSONArray(r.s("strStockTransferDetailsJSON"));
        } catch (JSONException e) {
            throw new Refused("INVALID_DETAILS_JSON");
        }
        int id = nextNumber("StockTransfer");
        stockTransfers.add(new JSONObject().put("StockTransferID", id).put("DeviceStockTransferID", r.i("intStockTransferID"))
                .put("StockTransferDate", documentDate(r.s("strStockTransferDate")))
                .put("FromSalesmanID", r.s("strFromSalesmanID")).put("ToSalesmanID", r.s("strToSalesmanID"))
                .put("DetailsJSON", r.s("strStockTransferDetailsJSON")));
        return ok().put("stockTransferID", id);
    }

    private JSONObject insertWarehouseTransfer(Request r) throws Exception {
        need(find(warehouses, "WarehouseID", r.i("intFromWarehouseID")), "WAREHOUSE_NOT_FOUND");
        need(find(warehouses, "WarehouseID", r.i("intToWarehouseID")), "WAREHOUSE_NOT_FOUND");
        int id = nextNumber("WarehouseTransfer");
        warehouseTransfers.add(new JSONObject().put("WarehouseTransferID", id)
                .put("TransferDate", documentDate(r.s("strTransferDate")))
                .put("FromWarehouseID", r.i("intFromWarehouseID")).put("ToWarehouseID", r.i("intToWarehouseID"))
                .put("UserID", r.i("intUserID")).put("Seq", ++seq)
                .put("Details", lines(r.s("strWarehouseTransferDetailsJSON"), false)));
        return ok().put("warehouseTransferID", id);
    }

    /** An invoice order: stored, with no effect on stock or balance. */
    private JSONObject insertQuotationForWebService(Request r) throws Exception {
        JSONObject client = client(r.i("intClientID"));
        int number = nextNumber("InvoiceOrder");
        orders.add(new JSONObject().put("InvoiceOrderNumber", number).put("ClientID", client.getInt("ClientID"))
                .put("InvoiceOrderDate", documentDate(r.s("strInvoiceOrderDate"))).put("UserID", r.i("intUserID"))
                .put("Details", lines(r.s("strInvoiceOrderDetailsJSON"), false)));
        return ok().put("invoiceOrderNumber", number);
    }

    /** A new client with a generated account number: 4011… for suppliers, 4111… for customers. */
    private JSONObject insertClient(Request r) throws Exception {
        String type = r.s("strAccountType").trim().toUpperCase(Locale.ROOT);
        if (!type.equals("CUST") && !type.equals("SUPP")) {
            throw new Refused("INVALID_ACCOUNT_TYPE");
        }
        currency(r.i("intCurrencyID"));
        int id = nextID(clients, "ClientID");
        String account = "";
        for (int n = id; account.isEmpty() || find(clients, "AccountNumber", account) != null; n++) {
            account = (type.equals("SUPP") ? "4011" : "4111") + String.format(Locale.US, "%05d", n);
        }
        clients.add(new JSONObject().put("ClientID", id).put("AccountType", type).put("AccountNumber", account)
                .put("ClientName", r.s("strClientName").trim()).put("CurrencyID", r.i("intCurrencyID"))
                .put("Address", r.s("strAddress")).put("PhoneNumber", r.s("strPhoneNumber"))
                .put("EmailAddress", r.s("strEmailAddresses")).put("GoogleMapLocationURL", r.s("strGoogleMapLocationURL"))
                .put("DefaultItemPriceType", r.s("strDefaultItemPriceType")).put("ClientCode", r.s("strClientCode"))
                .put("UserID", r.i("intUserID")));
        return ok().put("clientID", id).put("accountNumber", account);
    }

    private JSONObject insertItemCategory(Request r) throws Exception {
        int id = nextID(categories, "ItemCategoryID");
        categories.add(new JSONObject().put("ItemCategoryID", id)
                .put("ItemCategoryDescription", r.s("strItemCategoryDescription").trim()));
        return ok().put("itemCategoryID", id);
    }

    /** insertItem (item null) or updateItem; names are unique. */
    private JSONObject saveItem(Request r, JSONObject item) throws Exception {
        String name = r.s("strItemName").trim();
        JSONObject sameName = find(items, "ItemName", name);
        if (sameName != null && sameName != item) {
            throw new Refused("ITEM_ALREADY_EXISTS");
        }
        if (item == null) {
            item = new JSONObject().put("ItemID", nextID(items, "ItemID")).put("ItemBarcode", "").put("ItemCode", "")
                    .put("UnitType", "U").put("UnitPacking", 1).put("OpeningStock", new JSONObject());
            items.add(item);
        }
        item.put("ItemName", name).put("ItemCategoryID", r.i("intItemCategoryID"))
                .put("CostPrice", r.d("dblCostPrice")).put("CostPriceCurrencyID", r.i("intCurrencyID"))
                .put("SalePrice", r.d("dblSalePrice")).put("SalePriceCurrencyID", r.i("intCurrencyID"))
                .put("WholesalePrice1", r.d("dblWholesalePrice1")).put("WholesalePrice2", r.d("dblWholesalePrice2"));
        return ok().put("itemID", item.getInt("ItemID"));
    }

    private JSONObject deleteInvoiceForMobile(Request r) throws Exception {
        invoices.remove(need(invoice(r.s("strInvoiceType"), r.i("intInvoiceNumber")), "INVOICE_NOT_FOUND"));
        return ok();
    }

    private JSONObject deleteTransactionForMobile(Request r) throws Exception {
        for (JSONObject v : vouchers) {
            if (v.getInt("TransactionNumber") == r.i("intTransactionNumber")
                    && v.getString("TransactionType").equalsIgnoreCase(r.s("strTransactionType").trim())) {
                vouchers.remove(v);
                return ok();
            }
        }
        throw new Refused("TRANSACTION_NOT_FOUND");
    }

    /**
     * Parses the lines of a published document. Items are found by ItemID, or for a stock count by
     * barcode then code (ItemCode holds the barcode there). Numbers may come as numeric strings.
     */
    private JSONArray lines(String json, boolean byBarcode) throws Exception {
        JSONArray out = new JSONArray();
        try {
            JSONArray in = new JSONArray(json.trim().isEmpty() ? "[]" : json);
            for (int i = 0; i < in.length(); i++) {
                JSONObject line = in.getJSONObject(i);
                JSONObject item;
                if (byBarcode) {
                    String code = line.getString("ItemCode").trim();
                    item = find(items, "ItemBarcode", code);
                    item = item != null ? item : find(items, "ItemCode", code);
                } else {
                    item = find(items, "ItemID", line.getInt("ItemID"));
                }
                need(item, "ITEM_NOT_FOUND");
                double quantity = line.getDouble("ItemQuantity");
                double price = line.optDouble("ItemPrice", 0);
                out.put(new JSONObject().put("LineNo", i + 1).put("ItemID", item.getInt("ItemID"))
                        .put("ItemBarcode", text(line, "ItemBarcode", item.getString("ItemBarcode")))
                        .put("ItemName", text(line, "ItemName", item.getString("ItemName")))
                        .put("ItemQuantity", quantity)
                        .put("UnitType", text(line, "UnitType", "U"))
                        .put("UnitBarcode", text(line, "UnitBarcode", ""))
                        .put("UnitPacking", line.optDouble("UnitPacking", 1) > 0 ? line.optDouble("UnitPacking", 1) : 1)
                        .put("ItemPrice", price)
                        .put("ItemTotal", line.optDouble("ItemTotal", price * quantity))
                        .put("ItemCostPrice", item.getDouble("CostPrice"))
                        .put("ItemCostPriceCurrencyID", item.getInt("CostPriceCurrencyID")));
            }
        } catch (JSONException e) {
            throw new Refused("INVALID_DETAILS_JSON");
        }
        return out;
    }

    // ---------------------------------------------------------------- invoices, balances, statements

    private JSONObject selectInvoiceForEditForMobile(Request r) throws Exception {
        JSONObject inv = invoice(r.s("strInvoiceType"), r.i("intInvoiceNumber"));
        JSONArray header = new JSONArray(), details = new JSONArray();
        if (inv != null) {
            JSONObject c = client(inv.getInt("ClientID"));
            header.put(pick(inv, "InvoiceNumber", "InvoiceType", "InvoiceDate", "ClientID", "CurrencyID")
                    .put("AccountNumber", c.getString("AccountNumber")).put("ClientName", c.getString("ClientName"))
                    .put("Address", c.getString("Address")).put("PhoneNumber", c.getString("PhoneNumber"))
                    .put("CurrentBalance", convert(balance(c), c.getInt("CurrencyID"), inv.getInt("CurrencyID")))
                    .put("BalanceDate", now()).put("GoogleMapLocationURL", c.getString("GoogleMapLocationURL"))
                    .put("DefaultItemPriceType", c.getString("DefaultItemPriceType")));
            JSONArray lines = inv.getJSONArray("Details");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                JSONObject item = find(items, "ItemID", line.getInt("ItemID"));
                details.put(pick(line, "ItemID", "ItemCostPrice", "ItemCostPriceCurrencyID", "ItemPrice", "ItemQuantity", "ItemTotal")
                        .put("ItemName", item.getString("ItemName")).put("ItemBarcode", item.getString("ItemBarcode")));
            }
        }
        return ok().put("dsResultData", new JSONObject().put("dtInvoice", header).put("dtInvoiceDetails", details));
    }

    private JSONObject selectLastInvoiceForMobileForPrint(Request r) throws Exception {
        JSONObject last = null;
        for (JSONObject inv : invoices) {
            if (inv.getInt("ClientID") == r.i("intClientID")
                    && inv.getString("InvoiceType").equalsIgnoreCase(r.s("strInvoiceType").trim())
                    && (last == null || inv.getInt("InvoiceNumber") > last.getInt("InvoiceNumber"))) {
                last = inv;
            }
        }
        return printRows(last);
    }

    /** One row per line, the header repeated in each; none for a missing invoice. */
    private JSONObject printRows(JSONObject inv) throws Exception {
        JSONArray rows = new JSONArray();
        if (inv != null) {
            JSONObject c = client(inv.getInt("ClientID"));
            JSONObject user = find(users, "UserID", inv.getInt("UserID"));
            JSONArray lines = inv.getJSONArray("Details");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                rows.put(new JSONObject().put("InvoiceNumber", inv.getInt("InvoiceNumber"))
                        .put("AccountNumber", c.getString("AccountNumber")).put("ClientName", c.getString("ClientName"))
                        .put("UserName", user == null ? "" : user.getString("UserName"))
                        .put("InvoiceDate", inv.getString("InvoiceDate"))
                        .put("item_code", line.getString("ItemBarcode")).put("item_code_full", line.getString("ItemBarcode"))
                        .put("item_name", line.getString("ItemName"))
                        .put("item_quantity", plain(line.getDouble("ItemQuantity")))
                        .put("item_price", plain(line.getDouble("ItemPrice")))
                        .put("item_total_price", plain(line.getDouble("ItemTotal"))));
            }
        }
        return ok().put("dtResultData", rows);
    }

    private JSONObject getInvoiceNumberInsertedAndAccountBalance(Request r) throws Exception {
        JSONObject c = clientByAccount(r.s("strAccNumber"));
        JSONObject last = null;
        for (JSONObject inv : invoices) {
            if (inv.getInt("ClientID") == c.getInt("ClientID") && (last == null || inv.getLong("Seq") > last.getLong("Seq"))) {
                last = inv;
            }
        }
        return balanceReply(c).put("invoiceNumber", last == null ? 0 : last.getInt("InvoiceNumber"))
                .put("invoiceType", last == null ? "" : last.getString("InvoiceType"));
    }

    private JSONObject balanceReply(JSONObject c) throws Exception {
        return ok().put("clientBalance", balance(c)).put("currencyID", c.getInt("CurrencyID")).put("balanceDate", now());
    }

    private JSONObject selectLastReceipt(Request r) throws Exception {
        JSONObject c = clientByAccount(r.s("strAccNumber"));
        JSONObject last = null;
        for (JSONObject v : vouchers) {
            if (v.getInt("ClientID") == c.getInt("ClientID")) {
                last = v;
            }
        }
        JSONArray rows = new JSONArray();
        if (last != null) {
            JSONObject user = find(users, "UserID", last.getInt("UserID"));
            rows.put(pick(last, "TransactionNumber", "TransactionType", "TransactionDate", "TransactionAmount", "CurrencyID")
                    .put("CurrencySymbol", symbol(last.getInt("CurrencyID")))
                    .put("ClientName", c.getString("ClientName")).put("AccountNumber", c.getString("AccountNumber"))
                    .put("UserName", user == null ? "" : user.getString("UserName")));
        }
        return ok().put("dtResultData", rows);
    }

    /** The client's documents in [from, to] in its currency, after a BFB row (with a from date) and before a BALANCE row. */
    private JSONObject statement(JSONObject c, String from, String to) throws Exception {
        int currencyID = c.getInt("CurrencyID");
        double balance = 0;
        JSONArray rows = new JSONArray();
        List<JSONObject> docs = documents(c.getInt("ClientID"));
        for (JSONObject doc : docs) {
            if (!from.isEmpty() && dateOf(doc).compareTo(from) < 0) {
                balance += convert(signedAmount(doc), doc.getInt("CurrencyID"), currencyID);
            }
        }
        if (!from.isEmpty()) {
            rows.put(statementRow(from + " 00:00:00", "BFB", 0, "Balance brought forward", balance, balance));
        }
        for (JSONObject doc : docs) {
            if (inRange(dateOf(doc), from, to)) {
                double amount = convert(signedAmount(doc), doc.getInt("CurrencyID"), currencyID);
                balance += amount;
                String type = doc.has("InvoiceType") ? doc.getString("InvoiceType") : doc.getString("TransactionType");
                int number = doc.has("InvoiceType") ? doc.getInt("InvoiceNumber") : doc.getInt("TransactionNumber");
                rows.put(statementRow(dateOf(doc), type, number, TYPE_TEXT.get(type) + " #" + number, amount, balance)
                        .put("DebitAmount", Math.max(amount, 0)).put("CreditAmount", Math.max(-amount, 0)));
            }
        }
        rows.put(statementRow(to.isEmpty() ? now() : to + " 23:59:59", "BALANCE", 0, "Balance", balance, balance));
        return ok().put("strCurrencySymbol", symbol(currencyID)).put("dtResultData", rows);
    }

    private static JSONObject statementRow(String date, String type, int number, String description, double amount, double balance)
            throws JSONException {
        return new JSONObject().put("TransactionDate", date).put("TransactionType", type).put("TransactionNumber", number)
                .put("TransactionDescription", description).put("TransactionAmount", amount)
                .put("DebitAmount", 0).put("CreditAmount", 0).put("BALANCE", balance);
    }

    /** Current balance in the client's currency; positive means the client owes. */
    private double balance(JSONObject c) throws Exception {
        double balance = 0;
        for (JSONObject doc : documents(c.getInt("ClientID"))) {
            balance += convert(signedAmount(doc), doc.getInt("CurrencyID"), c.getInt("CurrencyID"));
        }
        return balance;
    }

    /** SI, RP and PV add to what the client owes; RS, PI and RV take from it. */
    private static double signedAmount(JSONObject doc) throws JSONException {
        if (doc.has("InvoiceType")) {
            String type = doc.getString("InvoiceType");
            return (type.equals("SI") || type.equals("RP") ? 1 : -1) * doc.getDouble("InvoiceNetTotal");
        }
        return (doc.getString("TransactionType").equals("PV") ? 1 : -1) * doc.getDouble("TransactionAmount");
    }

    /** The client's invoices and vouchers, by date, then in the order they came. */
    private List<JSONObject> documents(int clientID) throws JSONException {
        List<JSONObject> docs = new ArrayList<>();
        for (JSONObject inv : invoices) {
            if (inv.getInt("ClientID") == clientID) {
                docs.add(inv);
            }
        }
        for (JSONObject v : vouchers) {
            if (v.getInt("ClientID") == clientID) {
                docs.add(v);
            }
        }
        docs.sort(BY_DATE);
        return docs;
    }

    /**
     * Converts as the app does: from the default currency with the target's operation and rate, to the
     * default currency with the default's operation and the source's rate, otherwise through the default.
     */
    private double convert(double amount, int fromID, int toID) throws Exception {
        if (fromID == toID) {
            return amount;
        }
        int defaultID = defaultCurrencyID();
        if (fromID != defaultID && toID != defaultID) {
            return convert(convert(amount, fromID, defaultID), defaultID, toID);
        }
        String operation = currency(toID).getString("ExchangeOperation");
        double rate = currency(toID == defaultID ? fromID : toID).getDouble("CurrencyRate");
        return operation.equals("*") ? amount * rate : amount / rate;
    }

    // ---------------------------------------------------------------- stock and daily summaries

    /** Every invoice line and transfer side, by date, each with the stock of its item in its warehouse after it. */
    private List<Move> moves() throws Exception {
        List<Move> moves = new ArrayList<>();
        for (JSONObject inv : invoices) {
            String type = inv.getString("InvoiceType");
            int sign = type.equals("PI") || type.equals("RS") ? 1 : -1;
            JSONArray lines = inv.getJSONArray("Details");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                moves.add(new Move(inv, type, inv.getInt("InvoiceNumber"), line.getInt("ItemID"), inv.getInt("WarehouseID"),
                        sign * line.getDouble("ItemQuantity") * line.getDouble("UnitPacking"), line.getDouble("ItemPrice"),
                        inv.getInt("CurrencyID")));
            }
        }
        for (JSONObject t : warehouseTransfers) {
            JSONArray lines = t.getJSONArray("Details");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                double quantity = line.getDouble("ItemQuantity") * line.getDouble("UnitPacking");
                int number = t.getInt("WarehouseTransferID");
                moves.add(new Move(t, "TO", number, line.getInt("ItemID"), t.getInt("FromWarehouseID"), -quantity, 0, defaultCurrencyID()));
                moves.add(new Move(t, "TI", number, line.getInt("ItemID"), t.getInt("ToWarehouseID"), quantity, 0, defaultCurrencyID()));
            }
        }
        moves.sort(Comparator.comparing((Move m) -> m.date).thenComparingLong(m -> m.seq));
        Map<String, Double> stock = new HashMap<>();
        for (Move m : moves) {
            String key = m.itemID + ":" + m.warehouseID;
            double before = stock.containsKey(key) ? stock.get(key) : openingStock(m.itemID, m.warehouseID);
            m.stockAfter = before + m.quantity;
            stock.put(key, m.stockAfter);
        }
        return moves;
    }

    private double openingStock(int itemID, int warehouseID) throws JSONException {
        JSONObject item = find(items, "ItemID", itemID);
        JSONObject opening = item == null ? null : item.optJSONObject("OpeningStock");
        return opening == null ? 0 : opening.optDouble(String.valueOf(warehouseID), 0);
    }

    private double stock(List<Move> moves, int itemID, int warehouseID) throws JSONException {
        double quantity = openingStock(itemID, warehouseID);
        for (Move m : moves) {
            if (m.itemID == itemID && m.warehouseID == warehouseID) {
                quantity += m.quantity;
            }
        }
        return quantity;
    }

    private JSONObject selectStockMovementDetailsForMobile(Request r) throws Exception {
        int itemID = r.i("intItemID"), userID = r.i("intUserID"), clientID = r.i("intClientID");
        String from = day(r.s("strFromDate")), to = day(r.s("strToDate"));
        List<Move> moves = moves();
        JSONArray details = new JSONArray();
        for (Move m : moves) {
            if ((itemID == 0 || m.itemID == itemID) && (userID == 0 || m.userID == userID)
                    && (clientID == 0 || m.clientID == clientID) && inRange(m.date, from, to)) {
                JSONObject c = find(clients, "ClientID", m.clientID);
                details.put(new JSONObject().put("InvoiceDate", m.date).put("ClientName", c == null ? "" : c.getString("ClientName"))
                        .put("ItemPrice", m.price).put("CurrencySymbol", symbol(m.currencyID))
                        .put("InvoiceNumber", m.number).put("InvoiceType", m.type).put("InvoiceTypeText", TYPE_TEXT.get(m.type))
                        .put("ItemQuantity", m.quantity).put("CurrentQuantity", m.stockAfter));
            }
        }
        int warehouseID = reportWarehouseID(userID);
        double total = 0;
        for (JSONObject item : items) {
            if (itemID == 0 || item.getInt("ItemID") == itemID) {
                total += stock(moves, item.getInt("ItemID"), warehouseID);
            }
        }
        JSONObject summary = new JSONObject()
                .put("DefaultWarehouseName", find(warehouses, "WarehouseID", warehouseID).getString("WarehouseName"))
                .put("TotalItemQuantityInDefaultWarehouse", total);
        return ok().put("dsResultData", new JSONObject().put("dtStockMovementDetails", details)
                .put("dtStockTotalSummary", new JSONArray().put(summary)));
    }

    /** Per item moved in the range: quantities in and out, and its current stock in the user's (or the default) warehouse. */
    private JSONObject selectStockMovementForMobile(Request r) throws Exception {
        int itemID = r.i("intItemID"), userID = r.i("intUserID");
        String from = day(r.s("strFromDate")), to = day(r.s("strToDate"));
        int warehouseID = reportWarehouseID(userID);
        List<Move> moves = moves();
        JSONArray rows = new JSONArray();
        for (JSONObject item : items) {
            int id = item.getInt("ItemID");
            if (itemID != 0 && id != itemID) {
                continue;
            }
            double in = 0, out = 0;
            boolean moved = false;
            for (Move m : moves) {
                if (m.itemID == id && (userID == 0 || m.userID == userID) && inRange(m.date, from, to)) {
                    moved = true;
                    in += Math.max(m.quantity, 0);
                    out += Math.max(-m.quantity, 0);
                }
            }
            if (moved) {
                rows.put(pick(item, "ItemID", "ItemName", "ItemBarcode").put("QuantityIN", in).put("QuantityOut", out)
                        .put("TotalItemQuantity", stock(moves, id, warehouseID)));
            }
        }
        return ok().put("dtResultData", rows);
    }

    /** Cash per currency: receipts less payments; the vouchers themselves as details. */
    private JSONObject selectCashSummaryForMobile(Request r) throws Exception {
        String from = day(r.s("strFromDate")), to = day(r.s("strToDate"));
        int userID = r.i("intUserID");
        Map<Integer, Double> cash = new TreeMap<>();
        JSONArray details = new JSONArray();
        for (JSONObject v : sorted(vouchers)) {
            if ((userID == 0 || v.getInt("UserID") == userID) && inRange(dateOf(v), from, to)) {
                double amount = -signedAmount(v);
                cash.merge(v.getInt("CurrencyID"), amount, Double::sum);
                if (r.b("blnGetTransactionsDetails")) {
                    JSONObject c = find(clients, "ClientID", v.getInt("ClientID"));
                    details.put(new JSONObject().put("InvoiceType", v.getString("TransactionType"))
                            .put("InvoiceDate", v.getString("TransactionDate"))
                            .put("ItemName", c == null ? v.getString("ClientName") : c.getString("ClientName"))
                            .put("ItemTotal", amount).put("InvoiceCurrencySymbol", symbol(v.getInt("CurrencyID"))));
                }
            }
        }
        JSONArray summary = new JSONArray();
        for (Map.Entry<Integer, Double> e : cash.entrySet()) {
            summary.put(new JSONObject().put("CashAmount", e.getValue()).put("CashAmountCurrencySymbol", symbol(e.getKey())));
        }
        return ok().put("dsResultData", new JSONObject().put("dtCashSummary", summary).put("dtCashDetails", details));
    }

    /** Per currency: sales, returns, sale discounts and receipts; with invoice details, one row per sale or return line. */
    private JSONObject selectDailySalesSummaryForMobile(Request r) throws Exception {
        String from = day(r.s("strFromDate")), to = day(r.s("strToDate"));
        int userID = r.i("intUserID");
        boolean withDetails = r.b("blnGetInvoiceDetails");
        Map<Integer, double[]> totals = new TreeMap<>();
        JSONArray details = new JSONArray();
        for (JSONObject inv : sorted(invoices)) {
            String type = inv.getString("InvoiceType");
            if (!(type.equals("SI") || type.equals("RS")) || (userID != 0 && inv.getInt("UserID") != userID)
                    || !inRange(dateOf(inv), from, to)) {
                continue;
            }
            int currencyID = inv.getInt("CurrencyID");
            double[] t = totals.computeIfAbsent(currencyID, k -> new double[4]);
            if (type.equals("SI")) {
                t[0] += inv.getDouble("InvoiceNetTotal");
                t[2] += inv.getDouble("DiscountAmount");
            } else {
                t[1] += inv.getDouble("InvoiceNetTotal");
            }
            if (withDetails) {
                JSONObject c = client(inv.getInt("ClientID"));
                double balance = convert(balance(c), c.getInt("CurrencyID"), currencyID);
                JSONArray lines = inv.getJSONArray("Details");
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.getJSONObject(i);
                    details.put(new JSONObject().put("InvoiceTypeText", TYPE_TEXT.get(type))
                            .put("InvoiceNumber", inv.getInt("InvoiceNumber")).put("ClientName", c.getString("ClientName"))
                            .put("InvoiceType", type).put("InvoiceDate", inv.getString("InvoiceDate"))
                            .put("ItemName", line.getString("ItemName")).put("InvoiceCurrencySymbol", symbol(currencyID))
                            .put("ItemQuantity", line.getDouble("ItemQuantity")).put("ItemTotal", line.getDouble("ItemTotal"))
                            .put("InvoicePaymentAmount", inv.getBoolean("IsPayedCash") ? inv.getDouble("InvoiceNetTotal") : 0)
                            .put("CurrentBalance", balance));
                }
            }
        }
        for (JSONObject v : vouchers) {
            if (v.getString("TransactionType").equals("RV") && (userID == 0 || v.getInt("UserID") == userID)
                    && inRange(dateOf(v), from, to)) {
                totals.computeIfAbsent(v.getInt("CurrencyID"), k -> new double[4])[3] += v.getDouble("TransactionAmount");
            }
        }
        JSONArray summary = new JSONArray();
        for (Map.Entry<Integer, double[]> e : totals.entrySet()) {
            String symbol = symbol(e.getKey());
            double[] t = e.getValue();
            summary.put(new JSONObject().put("TotalSalesAmount", t[0]).put("TotalSalesCurrency", symbol)
                    .put("TotalReturnSalesAmount", t[1]).put("TotalReturnSalesCurrency", symbol)
                    .put("TotalDiscountAmount", t[2]).put("TotalDiscountCurrency", symbol)
                    .put("TotalPaymentsAmount", t[3]).put("TotalPaymentsCurrency", symbol));
        }
        return ok().put("dsResultData", new JSONObject().put("dtSalesSummary", summary).put("dtSalesDetails", details));
    }

    // ---------------------------------------------------------------- lookups and helpers

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", true).put("error", "");
    }

    private static JSONObject need(JSONObject o, String code) throws Refused {
        if (o == null) {
            throw new Refused(code);
        }
        return o;
    }

    private static JSONObject find(List<JSONObject> list, String key, Object value) {
        for (JSONObject o : list) {
            if (String.valueOf(o.opt(key)).equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    private JSONObject client(int clientID) throws Refused {
        return need(find(clients, "ClientID", clientID), "CLIENT_NOT_FOUND");
    }

    private JSONObject clientByAccount(String accountNumber) throws Refused {
        return need(find(clients, "AccountNumber", accountNumber.trim()), "CLIENT_NOT_FOUND");
    }

    private JSONObject currency(int currencyID) throws Refused {
        return need(find(currencies, "CurrencyID", currencyID), "INVALID_CURRENCY_ID");
    }

    private String symbol(int currencyID) throws Exception {
        return currency(currencyID).getString("CurrencySymbol");
    }

    private int defaultCurrencyID() throws Exception {
        return need(find(currencies, "IsDefault", 1), "NO_DEFAULT_CURRENCY").getInt("CurrencyID");
    }

    /** The user's default warehouse, or the default one for no (or an unknown) user. */
    private int reportWarehouseID(int userID) throws Exception {
        JSONObject user = find(users, "UserID", userID);
        if (user != null && find(warehouses, "WarehouseID", user.optInt("DefaultWarehouseID")) != null) {
            return user.getInt("DefaultWarehouseID");
        }
        return need(find(warehouses, "IsDefault", 1), "NO_DEFAULT_WAREHOUSE").getInt("WarehouseID");
    }

    private static int customerClientID(JSONObject user) {
        return user.isNull("MobileUserCustomerClientID") ? 0 : user.optInt("MobileUserCustomerClientID");
    }

    private JSONObject invoice(String type, int number) throws JSONException {
        for (JSONObject inv : invoices) {
            if (inv.getString("InvoiceType").equalsIgnoreCase(type.trim()) && inv.getInt("InvoiceNumber") == number) {
                return inv;
            }
        }
        return null;
    }

    private int nextNumber(String kind) {
        return lastNumbers.merge(kind, 1, Integer::sum);
    }

    private static int nextID(List<JSONObject> list, String key) {
        int max = 0;
        for (JSONObject o : list) {
            max = Math.max(max, o.optInt(key));
        }
        return max + 1;
    }

    /** A row with these keys of the source; a missing one is "". */
    private static JSONObject pick(JSONObject source, String... keys) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : keys) {
            row.put(key, source.has(key) ? source.get(key) : "");
        }
        return row;
    }

    private static JSONObject rows(List<JSONObject> list, String... keys) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject o : list) {
            rows.put(pick(o, keys));
        }
        return ok().put("dtResultData", rows);
    }

    private static String text(JSONObject line, String key, String fallback) {
        String value = line.isNull(key) ? "" : line.optString(key).trim();
        return value.isEmpty() ? fallback : value;
    }

    private static List<JSONObject> list(JSONObject seed, String key) throws JSONException {
        JSONArray array = seed.getJSONArray(key);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<JSONObject> sorted(List<JSONObject> docs) {
        List<JSONObject> copy = new ArrayList<>(docs);
        copy.sort(BY_DATE);
        return copy;
    }

    private static String dateOf(JSONObject doc) {
        for (String key : new String[] {"InvoiceDate", "TransactionDate", "TransferDate"}) {
            if (doc.has(key)) {
                return doc.optString(key);
            }
        }
        return "";
    }

    /** A document date as yyyy-MM-dd HH:mm:ss; "" is now. */
    private static String documentDate(String value) throws Refused {
        value = value.trim();
        if (value.isEmpty()) {
            return now();
        }
        Matcher m = DATE.matcher(value);
        if (!m.matches()) {
            throw new Refused("INVALID_DATE");
        }
        return m.group(1) + " " + (m.group(2) == null ? "00:00" : m.group(2)) + (m.group(3) == null ? ":00" : m.group(3));
    }

    /** A filter bound as yyyy-MM-dd; "" is no bound. */
    private static String day(String value) throws Refused {
        return value.trim().isEmpty() ? "" : documentDate(value).substring(0, 10);
    }

    /** Whole days, both bounds included. */
    private static boolean inRange(String date, String from, String to) {
        String d = date.length() >= 10 ? date.substring(0, 10) : date;
        return (from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String plain(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
