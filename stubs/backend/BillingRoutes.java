// Part of the stand-in backend (see Backend): pricings (pricings.json beside it), subscriptions, payments,
// the latest subscription and backup states, and the billing stand-in: the payment provider's page at /pay
// answers unpaid; only a test's own call, markPaid, takes an order's payment, and /api/payment/add records
// a payment and starts a subscription only for such an order.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingRoutes {
    static final String CALLBACK = "https://pay.provider.example/pay/callback/";

    static void register(Backend b) {
        b.route("GET", "/api/subscription_pricings/{id}", call -> {
            JsonObject user = b.user(call.pathInt("id"));
            JsonArray list = new JsonArray();
            for (JsonObject p : Backend.data("pricings.json")) {
                if (user != null && p.get("subscriber_type").getAsInt() == Math.min(user.get("user_group").getAsInt(), 1)) list.add(p);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("count", list.size());
            reply.add("pricings", list);
            return reply;
        });
        // The payment provider's page: opens an order for the amount and customer, then shows it.
        b.route("GET", "/pay", call -> {
            JsonObject order = new JsonObject();
            order.addProperty("order", "ORD" + b.newId());
            order.addProperty("customer_id", call.value("customer_id"));
            order.addProperty("amount", call.value("amount"));
            order.addProperty("paid", false);
            b.orders.put(order.get("order").getAsString(), order);
            return providerPage(order);
        });
        b.route("POST", "/api/payment/add", call -> {
            JsonObject order = b.orders.get(call.value("order_id"));
            JsonObject pricing = pricing(call.value("vars"));
            String id = "0";
            if (order != null && order.get("paid").getAsBoolean() && !order.has("payment_id")
                    && order.get("transaction_id").getAsString().equals(call.value("transaction_id"))
                    && order.get("customer_id").getAsString().equals(call.value("user_id"))
                    && order.get("amount").getAsString().equals(call.value("amount"))
                    && pricing != null && pricing.get("fee").getAsString().equals(call.value("amount"))) {
                id = String.valueOf(addPayment(b, order, pricing, call.value("reference_id")));
                order.addProperty("payment_id", id);
            }
            JsonObject payment = new JsonObject();
            payment.addProperty("id", id);
            JsonArray list = new JsonArray();
            list.add(payment);
            JsonObject reply = new JsonObject();
            reply.add("payments", list);
            return reply;
        });
        b.route("GET", "/api/subscriptions/{orientation}/{id}/{page}/{perPage}", call -> {
            int userId = call.pathInt("id");
            JsonArray subscriptions = new JsonArray();
            JsonArray remainders = new JsonArray();
            JsonArray users = new JsonArray();
            JsonObject reply = page(call, newestFirst(b.subscriptions, s -> s.get("user_id").getAsInt() == userId), s -> {
                JsonObject row = s.deepCopy();
                JsonObject payment = new JsonObject();
                payment.addProperty("id", "-1");
                for (JsonObject p : b.payments) {
                    if (p.get("id").equals(s.get("payment_id"))) {
                        payment.add("id", p.get("id"));
                        payment.add("date", p.get("created_at"));
                        payment.add("order", p.get("order_id"));
                        payment.add("amount", p.get("amount"));
                        payment.add("reference_id", p.get("reference_id"));
                    }
                }
                row.remove("payment_id");
                row.add("payment", payment);
                subscriptions.add(row);
                String[] left = Backend.remainder(Math.max(0, Backend.parse(s.get("end").getAsString()) - System.currentTimeMillis())).split("_");
                JsonObject remainder = new JsonObject();
                remainder.addProperty("days", left[0]);
                remainder.addProperty("hours", left[1]);
                remainders.add(remainder);
                JsonObject user = new JsonObject();
                user.add("first_name", b.user(userId).get("first_name"));
                user.add("last_name", b.user(userId).get("last_name"));
                users.add(user);
            });
            reply.getAsJsonObject("result").add("subscriptions", subscriptions);
            reply.getAsJsonObject("result").add("remainders", remainders);
            reply.getAsJsonObject("result").add("users", users);
            return reply;
        });
        b.route("GET", "/api/payments/{orientation}/{id}/{page}/{perPage}", call -> {
            int userId = call.pathInt("id");
            JsonArray payments = new JsonArray();
            JsonObject reply = page(call, newestFirst(b.payments, p -> p.get("user_id").getAsInt() == userId), p -> {
                JsonObject row = new JsonObject();
                for (String key : new String[]{"id", "created_at", "order_id", "amount", "reference_id"}) row.add(key, p.get(key));
                payments.add(row);
            });
            reply.getAsJsonObject("result").add("payments", payments);
            return reply;
        });
        b.route("GET", "/api/user/latest_subscription/{id}", call -> latest(b.statusInfo(call.pathInt("id")).getAsJsonObject("subscription_info")));
        b.route("GET", "/api/user/latest_backup/{id}", call -> {
            JsonObject reply = latest(b.statusInfo(call.pathInt("id")).getAsJsonObject("backup_info"));
            // count: the whole days left until the next download, when there is a backup.
            if (reply.has("days")) reply.add("count", reply.get("days"));
            return reply;
        });
    }

    /**
     * A test's own call: the payment provider takes the order's payment. Returns the success callback URL
     * the provider's page then leads to. Nothing else marks an order paid.
     */
    public static String markPaid(Backend b, String order) {
        synchronized (b) {
            JsonObject o = b.orders.get(order);
            o.addProperty("paid", true);
            o.addProperty("transaction_id", "TX" + b.newId());
            return CALLBACK + "success?s=" + order + "&t=" + o.get("transaction_id").getAsString();
        }
    }

    /** The provider's page for a new order: unpaid, it leads to the fail callback. */
    static String providerPage(JsonObject order) {
        String next = CALLBACK + "fail?s=" + order.get("order").getAsString();
        return "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + next + "\"></head>"
                + "<body><p>Not paid.</p><a href=\"" + next + "\">Continue</a></body></html>";
    }

    /** Records the order's payment and starts a subscription for the pricing, after the user's running one if any. */
    private static int addPayment(Backend b, JsonObject order, JsonObject pricing, String referenceId) {
        int userId = order.get("customer_id").getAsInt();
        String now = Backend.format(new Date());
        JsonObject payment = new JsonObject();
        payment.addProperty("id", b.newId());
        payment.addProperty("user_id", userId);
        payment.addProperty("created_at", now);
        payment.addProperty("order_id", order.get("order").getAsString());
        payment.addProperty("transaction_id", order.get("transaction_id").getAsString());
        payment.addProperty("amount", order.get("amount").getAsString());
        payment.addProperty("reference_id", referenceId);
        b.payments.add(payment);

        long start = System.currentTimeMillis();
        for (JsonObject s : b.subscriptions) {
            if (s.get("user_id").getAsInt() == userId) start = Math.max(start, Backend.parse(s.get("end").getAsString()));
        }
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.setTimeInMillis(start);
        end.add(Calendar.MONTH, pricing.get("months").getAsInt() + pricing.get("discount_months").getAsInt());
        JsonObject subscription = new JsonObject();
        subscription.addProperty("id", b.newId());
        subscription.addProperty("user_id", userId);
        subscription.addProperty("start", Backend.format(new Date(start)));
        subscription.addProperty("end", Backend.format(end.getTime()));
        subscription.addProperty("type", pricing.get("subscriber_type").getAsString());
        subscription.addProperty("status", "1");
        subscription.addProperty("reloaded", start > System.currentTimeMillis() ? "1" : "0");
        subscription.addProperty("created_at", now);
        subscription.addProperty("updated_at", now);
        subscription.add("deleted_at", JsonNull.INSTANCE);
        subscription.add("payment_id", payment.get("id"));
        b.subscriptions.add(subscription);
        return payment.get("id").getAsInt();
    }

    /** The pricing that the payment's vars ("{spID:3}") name, or null. */
    private static JsonObject pricing(String vars) throws IOException {
        Matcher m = Pattern.compile("spID:\\s*(\\d+)").matcher(vars);
        if (m.find()) {
            for (JsonObject p : Backend.data("pricings.json")) {
                if (p.get("id").getAsString().equals(m.group(1))) return p;
            }
        }
        return null;
    }

    /** latest_subscription / latest_backup from a status object of Backend.statusInfo: {info, days, hours, minutes}. */
    static JsonObject latest(JsonObject status) {
        // statusInfo's scale (-2 none, -1 expired, 0 OK, 1 soon) on the "info" scale (-1 none, 0 OK, 1 soon, 2 expired).
        String info = status.get("status").getAsString();
        JsonObject reply = new JsonObject();
        reply.addProperty("info", info.equals("-2") ? "-1" : info.equals("-1") ? "2" : info);
        if (!info.equals("-2")) {
            String[] left = info.equals("-1") ? new String[]{"0", "0", "0"} : status.get("remainder").getAsString().split("_");
            reply.addProperty("days", left[0]);
            reply.addProperty("hours", left[1]);
            reply.addProperty("minutes", left[2]);
        }
        return reply;
    }

    static List<JsonObject> newestFirst(List<JsonObject> rows, Predicate<JsonObject> filter) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject row : rows) {
            if (filter.test(row)) list.add(0, row);
        }
        return list;
    }

    /** One page of rows: {parameters: {max_page, current_page, per_page}, result: {count}}; max_page 0 = none. */
    static JsonObject page(Backend.Call call, List<JsonObject> rows, Consumer<JsonObject> writer) {
        int perPage = Math.max(1, call.pathInt("perPage"));
        int maxPage = (rows.size() + perPage - 1) / perPage;
        int current = Math.max(1, Math.min(call.pathInt("page"), maxPage));
        JsonObject result = new JsonObject();
        List<JsonObject> shown = rows.subList(Math.min((current - 1) * perPage, rows.size()), Math.min(current * perPage, rows.size()));
        shown.forEach(writer);
        result.addProperty("count", shown.size());
        JsonObject parameters = new JsonObject();
        parameters.addProperty("max_page", maxPage);
        parameters.addProperty("current_page", current);
        parameters.addProperty("per_page", perPage);
        JsonObject reply = new JsonObject();
        reply.add("parameters", parameters);
        reply.add("result", result);
        return reply;
    }
}
