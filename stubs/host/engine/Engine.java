// Stand-in for the game's native engine (libGUNS.so and its boot library, which are not part of
// this code): it keeps, in order, every call that the Java side makes into the engine, prints each
// as one line, and answers as an idle engine would. Its Robolectric shadows are ShadowMTFPJNI and
// ShadowMTFPSocket.
package engine;

import com.galnetra.gb_en.MTFPEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {

    /** One call into the engine: its name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder line = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                line.append(i == 0 ? "" : ", ").append(format(args[i]));
            }
            return line.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final Map<String, Boolean> answers = new HashMap<>();

    private Engine() {
    }

    static synchronized boolean record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println("engine: " + call);
        Boolean answer = answers.get(name);
        return answer != null ? answer : "notifySwapBuffers".equals(name);
    }

    /** For tests: what the engine answers to a boolean call from now on. */
    public static synchronized void answer(String name, boolean value) {
        answers.put(name, value);
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The names of the calls so far, in order. */
    public static synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (Call call : calls) {
            names.add(call.name);
        }
        return names;
    }

    /** The events of this name that notifyEvent received, in order. */
    public static synchronized List<MTFPEvent> events(String eventName) {
        List<MTFPEvent> events = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals("notifyEvent") && ((MTFPEvent) call.args[0]).getEventName().equals(eventName)) {
                events.add((MTFPEvent) call.args[0]);
            }
        }
        return events;
    }

    /** Waits up to five seconds for the count of events of this name to reach count. */
    public static List<MTFPEvent> awaitEvents(String eventName, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (events(eventName).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return events(eventName);
    }

    public static synchronized void clear() {
        calls.clear();
        answers.clear();
    }

    static String format(Object arg) {
        if (arg instanceof byte[]) {
            return Arrays.toString((byte[]) arg);
        }
        if (!(arg instanceof MTFPEvent)) {
            return String.valueOf(arg);
        }
        MTFPEvent event = (MTFPEvent) arg;
        StringBuilder text = new StringBuilder(event.getEventName()).append('[');
        for (int i = 0; i < event.getParameterNum(); i++) {
            text.append(i == 0 ? "" : ", ");
            int type = event.getParameterType(i);
            if (type == MTFPEvent.TYPE_BOOLEAN) {
                text.append(event.getBooleanParameter(i));
            } else if (type == MTFPEvent.TYPE_INTEGER) {
                text.append(event.getIntegerParameter(i));
            } else if (type == MTFPEvent.TYPE_FLOAT) {
                text.append(event.getFloatParameter(i));
            } else if (type == MTFPEvent.TYPE_STRING) {
                text.append('"').append(event.getStringParameter(i)).append('"');
            } else if (type == MTFPEvent.TYPE_LONG) {
                text.append(event.getLongParameter(i)).append('L');
            } else if (type == MTFPEvent.TYPE_OBJECT) {
                text.append(format(event.getObjectParameter(i)));
            } else {
                text.append("null");
            }
        }
        return text.append(']').toString();
    }
}
