// Stand-in for the Tauri runtime's Invoke: one JS call's JSON args, and the answer that goes back
// to the host as JSON (a resolve with its data, or a reject with {"message": ...}).
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Collections;

public class Invoke {
    /** Receives the answer: kind is "resolve" or "reject", json its data. */
    public interface Answer {
        void send(String kind, String json);
    }

    static final ObjectMapper MAPPER =
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final JSObject args;
    private final Answer answer;

    public Invoke(JSObject args, Answer answer) {
        this.args = args;
        this.answer = answer;
    }

    public JSObject getArgs() {
        return args;
    }

    public <T> T parseArgs(Class<T> cls) throws Exception {
        return MAPPER.readValue(args.toString(), cls);
    }

    public void resolve() {
        answer.send("resolve", "null");
    }

    public void resolve(JSObject data) {
        answer.send("resolve", data.toString());
    }

    public void resolveObject(Object data) {
        answer.send("resolve", toJson(data));
    }

    public void reject(String message) {
        answer.send("reject", toJson(Collections.singletonMap("message", message)));
    }

    public void reject(String message, Exception ex) {
        reject(message);
    }

    static String toJson(Object data) {
        try {
            return MAPPER.writeValueAsString(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
