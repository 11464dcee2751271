/*
 * Delivers each notification to registered inboxes, each paired with an optional filter in an
 * ordered list. addInbox appends pairs, removeInbox drops matching ones, and notify calls every
 * inbox whose filter is null or accepts the payload and options. All three methods are
 * synchronized on the instance, so list changes never interleave with a delivery pass. Pairs whose
 * inbox is null are pruned during notify.
 */
package io.norvimex.outbox;

import java.util.ArrayList;
import java.util.List;

public class Notifier {

    protected class Pair {
        public Filter filter;
        public Inbox inbox;

        public Pair(Filter filter, Inbox inbox) {
            this.filter = filter;
            this.inbox = inbox;
        }
    }

    protected List<Pair> inboxes = new ArrayList<Pair>();
    protected Hooks hooks;
    protected Outbox outbox;

    public Notifier(Hooks hooks, Outbox outbox) {
        this.hooks = hooks;
        this.outbox = outbox;
    }

    public synchronized void addInbox(Filter filter, Inbox inbox) {

        Log.log(Outbox.LOG_LVL_DEBUG, Outbox.LOG_CTX_TRANSPORT, "Adding inbox.");
        inboxes.add(new Pair(filter, inbox));
    }

    public synchronized void removeInbox(Inbox inbox, Filter filter) {

        Log.log(Outbox.LOG_LVL_DEBUG, Outbox.LOG_CTX_TRANSPORT, "Removing inbox.");

        // Size is taken before the loop so the number of removed pairs can be logged afterwards.
        int size = inboxes.size();
        for (int i = 0; i < inboxes.size(); ++i) {
            if (inboxes.get(i).inbox == inbox) {
                // Inboxes match by identity, filters by equals; a null filter removes every pair
                // for that inbox.
                if (filter == null || filter.equals(inboxes.get(i).filter)) {
                    // Stepping i back rechecks the slot that the removal shifted into; removing
                    // index 2 of 5 moves the old index 3 there.
                    inboxes.remove(i--);
                }
            }
        }
        int removed = size - inboxes.size();

        Log.log(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_TRANSPORT, "Removed " + removed + " inbox(es).");
    }

    public synchronized void notify(Values payload, Values options) {

        Log.log(Outbox.LOG_LVL_DEBUG, Outbox.LOG_CTX_TRANSPORT, "Notifying inboxes.");

        // One Preset is built per call and passed to every inbox called in this pass.
        Preset outbox = new Preset(this.outbox, payload, options);

        for (int i = 0; i < inboxes.size(); ++i) {
            Inbox inbox = inboxes.get(i).inbox;
            if (inbox == null) {
                inboxes.remove(i--);
            }
            else if (inboxes.get(i).filter == null || inboxes.get(i).filter.call(payload, options)) {
                inbox.call(payload, options, outbox);
            }
        }
    }
}
