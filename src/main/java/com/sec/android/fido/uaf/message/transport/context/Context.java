package com.sec.android.fido.uaf.message.transport.context;

import static com.google.common.base.Preconditions.checkState;

import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.util.GsonHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * Context is a structure that contains the following information.<br/>
 * - o2Context : Oxygen context information.<br/>
 * - rpContext : RP context information, as a JSON string.
 *
 */
public class Context implements Message {
    /**
     * The builder copies o2Context, so later changes to the caller's list do not reach this
     * instance.
     */
    private final List<OxygenContext> o2Context;
    private final String rpContext;

    private Context(Builder builder) {
        o2Context = builder.o2Context;
        rpContext = builder.rpContext;
    }

    /**
     * @param o2Context : The Oxygen context structure can contain optional information used by the Oxygen ecosystem.
     * @param rpContext : Represents the RP context structure.
     */
    public static Builder newBuilder(List<OxygenContext> o2Context, String rpContext) {
        return new Builder(o2Context, rpContext);
    }

    public String toJson() {
        return GsonHelper.toJson(this);
    }

    @Override
    public void validate() {
        // Either part may be absent, but not both.
        checkState(!(o2Context == null && rpContext == null), "o2Context and rpContext is NULL");

        if (o2Context != null) {
            // A present list must be non-empty with no null entries, and every entry must pass its
            // own validate().
            checkState(!o2Context.isEmpty(), "o2Context is EMPTY");

            for (OxygenContext oxygenContext : o2Context) {
                checkState(oxygenContext != null, "o2Context has NULL");
                oxygenContext.validate();
            }
        }

        if (rpContext != null) {
            checkState(!rpContext.isEmpty(), "rpContext is EMPTY");
            // rpContext is parsed only to check it, and the result is discarded. Malformed JSON
            // therefore makes validate() throw IllegalArgumentException, not
            // IllegalStateException.
            RpContext.fromJson(rpContext);
        }
    }

    @Override
    public String toString() {
        return "Context{" +
                "o2Context=" + o2Context +
                ", rpContext='" + rpContext + '\'' +
                '}';
    }

    public static final class Builder {
        private List<OxygenContext> o2Context;
        private String rpContext;

        /**
         * @param context   The Oxygen context structure can contain optional information used by the Oxygen ecosystem.
         * @param rpContext Represents the RP context structure.
         */
        private Builder(List<OxygenContext> context, String rpContext) {
            // A null list stays null so validate() can tell absent from empty. A non-null list is
            // copied.
            if (context != null) {
                this.o2Context = new ArrayList<OxygenContext>(context);
            }
            this.rpContext = rpContext;
        }

        /**
         * build() validates first, so an invalid Context is never returned.
         */
        public Context build() {
            Context context = new Context(this);
            context.validate();
            return context;
        }
    }

}
