package ag.stub.server;

import com.google.gson.JsonObject;

/**
 * What only the tests may do to the server's replacement: give an account a subscription or money,
 * and complete a payment. The server itself grants none of these (State).
 */
public final class Grants {

    private Grants() {
    }

    /** Gives the account the (first) base packet for 30 days, renewing. */
    public static void giveBaseSubscription(State st, String login) {
        synchronized (st) {
            for (JsonObject p : st.packets.values()) {
                if (p.get("base").getAsBoolean()) {
                    giveSubscription(st, login, p.get("id").getAsInt(), 30);
                    return;
                }
            }
        }
    }

    public static void giveSubscription(State st, String login, int packetId, int days) {
        synchronized (st) {
            st.addSub(st.byLogin(login), packetId, System.currentTimeMillis() + days * 86400000L, true);
        }
    }

    public static void setBalance(State st, String login, float amount) {
        synchronized (st) {
            st.byLogin(login).balance = amount;
        }
    }

    /** Declines a payment: the transaction's status becomes "error". */
    public static void markFailed(State st, String transactionId) {
        synchronized (st) {
            st.transactions.get(transactionId).status = "error";
        }
    }

    /** Completes a payment: the transaction becomes "complete" and its amount goes to the balance. */
    public static void markPaid(State st, String transactionId) {
        synchronized (st) {
            State.Transaction t = st.transactions.get(transactionId);
            if (t == null) throw new IllegalArgumentException("no transaction " + transactionId);
            if (!t.status.equals("complete")) {
                t.status = "complete";
                st.users.get(t.userId).balance += t.amount;
            }
        }
    }
}
