/*
 * Runs one streamed chat request per background thread and turns the server-sent event stream into
 * listener calls. A subclass's sendMessages passes streamInThread a factory that builds the
 * Retrofit call and a StreamHandler that interprets each data line. streamInThread executes the
 * call, readStream splits the body into event and data lines, and the handler forwards the text
 * chunks. mCalls and mThreads, guarded by the mCalls monitor, record running work so stopThreads
 * can cancel calls and interrupt threads. mLatest lets isReplaced tell stale threads from the
 * newest one.
 */
package org.renvaren.app.lib.common.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import okio.BufferedSource;

import retrofit2.Call;
import retrofit2.Response;

import app.util.StringUtils;

/**
 * An AI manager for one provider: it runs each request on a thread of its own, reads the streamed
 * reply (server-sent events) and reports it to the listener.
 */
public abstract class AIManager extends BaseAIManager {
    /**
     * Reads the events of one streamed reply.
     */
    protected interface StreamHandler {
        /**
         * Handles the data of one event (event is the name from the "event:" line, "" when none)
         * and returns true when the reply is complete. An error event throws StreamError.
         */
        boolean onEvent(String event, String data, ResponseListener listener) throws StreamError;
    }

    /**
     * An error the service reports inside a streamed reply.
     */
    protected static class StreamError extends Exception {
        public StreamError(String message) {
            super(message);
        }
    }

    /**
     * Builds the request to run on the request thread; a failure to build it (a token request
     * that fails, for example) is reported by throwing StreamError or IOException.
     */
    protected interface StreamCallFactory {
        /**
         * Called on the request thread before the call is registered, so stopThreads cannot cancel
         * it while it is being built; the membership check right after it catches a stop that came
         * meanwhile.
         */
        Call<ResponseBody> create() throws IOException, StreamError;
    }

    /** What a cancelled call reports (OkHttp's message). */
    private static final String CANCELED = "Canceled";

    private final AIProvider mProvider;
    /**
     * Running calls and their threads. Both lists, and mLatest, are guarded by the mCalls monitor.
     */
    private final List<Call> mCalls = new ArrayList<>();
    private final List<Thread> mThreads = new ArrayList<>();
    // The thread of the newest request
    private Thread mLatest;

    protected AIManager(AIProvider provider) {
        mProvider = provider;
    }

    public AIProvider getProvider() {
        return mProvider;
    }

    /**
     * The model to ask for: the one given, else the provider's.
     */
    protected String getModel(String model) {
        // Example: a model of "" or null uses the provider's configured model; any other value
        // overrides it for that one request.
        return StringUtils.hasText(model) ? model : mProvider.getModel();
    }

    @Override
    public void stopThreads() {
        // Cancelling makes a blocked execute or stream read fail with an IOException. Clearing
        // mThreads is what a request thread checks after building its call, so a request stopped
        // before it was sent still ends cancelled.
        synchronized (mCalls) {
            for (Call call : mCalls) {
                call.cancel();
            }
            mCalls.clear();
            for (Thread thread : mThreads) {
                thread.interrupt();
            }
            mThreads.clear();
        }
    }

    /**
     * Runs the streamed request on its own thread: an error status goes to onResponseError, a
     * transport failure to onFailure, each chunk to onResponseSuccess and the end to "[DONE]". A
     * stopped request goes to onFailure with "Canceled", as a cancelled call does.
     */
    protected void streamInThread(final StreamCallFactory factory, final StreamHandler handler, final ResponseListener listener) {
        // Starts the viewer's accumulated text anew so the chunks of this reply are not appended
        // to the previous one.
        resetViewerText();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Call<ResponseBody> call = null;
                try {
                    call = factory.create();
                    synchronized (mCalls) {
                        // mThreads holds this thread from before start until stopThreads clears
                        // it, so its absence means the request was stopped while the factory ran.
                        // Cancelling instead of returning lets execute fail and the usual catch
                        // report Canceled.
                        if (!mThreads.contains(Thread.currentThread())) {
                            // Stopped before it was sent: it ends as a cancelled call.
                            call.cancel();
                        }
                        mCalls.add(call);
                    }
                    // Blocks until the response headers arrive; a cancelled call throws
                    // IOException here.
                    Response<ResponseBody> response = call.execute();
                    // A non-2xx status, or a success with no body, is reported once and the
                    // handler never runs.
                    if (!response.isSuccessful() || response.body() == null) {
                        listener.onResponseError(getResponseErrorMessage("Response Error", response));
                        return;
                    }
                    // False means the request was stopped during the read, which is reported the
                    // way a cancelled call is. A stream that simply closes without an end event
                    // still counts as done.
                    if (readStream(response.body(), handler, listener, call)) {
                        listener.onResponseSuccess("[DONE]");
                    } else {
                        listener.onFailure(CANCELED);
                    }
                } catch (StreamError e) {
                    // A StreamError raised after a stop is reported as a cancellation rather than
                    // as the service's error.
                    if (!isStopped(call)) {
                        listener.onResponseError(e.getMessage());
                    } else {
                        listener.onFailure(CANCELED);
                    }
                } catch (IOException | RuntimeException e) {
                    // A transport failure, or an answer that is not what the service sends.
                    listener.onFailure(isStopped(call) ? CANCELED : getFailureMessage(e));
                } finally {
                    // Runs on every path, including a factory failure where call is still null and
                    // remove finds nothing, so the lists hold only live work.
                    synchronized (mCalls) {
                        mCalls.remove(call);
                        mThreads.remove(Thread.currentThread());
                    }
                }
            }
        }, "ai-request");
        // Registered before start so that the thread's own membership check in run finds it unless
        // stopThreads ran in between.
        synchronized (mCalls) {
            mThreads.add(thread);
            mLatest = thread;
        }
        thread.start();
    }

    @Override
    public boolean isReplaced(Thread thread) {
        synchronized (mCalls) {
            // Example: after two sendMessages calls, the first "ai-request" thread gets true and
            // the second false. A thread with any other name, such as the caller's, always gets
            // false.
            return thread != mLatest && thread.getName().equals("ai-request");
        }
    }

    private boolean isStopped(Call call) {
        // Either signal counts: stopThreads both interrupts the thread and cancels the registered
        // call, and a call is not registered until the factory returns.
        return Thread.currentThread().isInterrupted() || (call != null && call.isCanceled());
    }

    /**
     * Reads the event lines until the handler reports the end or the stream closes; returns false
     * when the request was stopped meanwhile.
     */
    private boolean readStream(ResponseBody body, StreamHandler handler, ResponseListener listener, Call call)
            throws IOException, StreamError {
        try {
            BufferedSource source = body.source();
            String event = "";
            String line;
            // A stop is checked before each line, so it takes effect at the next line boundary
            // even while the socket keeps delivering data.
            while (!isStopped(call) && (line = source.readUtf8Line()) != null) {
                // A blank line ends an event, so its name does not carry over to the next event's
                // data lines.
                if (line.isEmpty()) {
                    event = "";
                } else if (line.startsWith("event:")) {
                    // Example: "event: content_block_delta" sets event to "content_block_delta".
                    // Other fields such as "id:" and comment lines starting with ":" are skipped.
                    event = line.substring(6).trim();
                } else if (line.startsWith("data:")) {
                    String data = line.substring(5).trim();
                    if (handler.onEvent(event, data, listener)) {
                        break;
                    }
                }
            }
            // Evaluated after the loop, so a stop that lands after the last line still yields
            // false.
            return !isStopped(call);
        } finally {
            // The body is closed on every path, including when the handler throws, which releases
            // the connection.
            body.close();
        }
    }

    /**
     * The prefix, the status, and the message the service gives in its error body (OpenAI and
     * Anthropic put it in error.message, OAuth2 in error_description, others in message or detail).
     */
    protected String getResponseErrorMessage(String prefix, Response response) {
        String message = null;
        try {
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                // string() reads the whole error body and closes it. A read failure leaves message
                // null, so only the status and reason phrase are used.
                message = getErrorText(errorBody.string());
            }
        } catch (IOException e) {
            // the status alone is reported
        }
        // Example: a 401 whose body is {"error":{"message":"invalid key"}} gives "Response Error:
        // 401 invalid key". With an empty body it falls back to the HTTP reason phrase, if any.
        String result = prefix + ": " + response.code();
        if (StringUtils.hasText(message)) {
            result += " " + message;
        } else if (StringUtils.hasText(response.message())) {
            result += " " + response.message();
        }
        return result;
    }

    /**
     * The message of an error body or error event, or the text itself when it is not JSON.
     */
    protected static String getErrorText(String body) {
        if (StringUtils.isEmpty(body)) {
            return body;
        }
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                // A nested error object replaces the top level, so its fields are searched
                // instead; a string-valued error leaves the top level in place.
                if (object.has("error") && object.get("error").isJsonObject()) {
                    object = object.getAsJsonObject("error");
                }
                // The first primitive match wins, in this order. Example:
                // {"error":"invalid_grant","error_description":"expired"} yields "expired", while
                // {"error":"invalid_grant"} alone yields "invalid_grant".
                for (String name : new String[]{"message", "error_description", "detail", "error"}) {
                    if (object.has(name) && object.get(name).isJsonPrimitive()) {
                        return object.get(name).getAsString();
                    }
                }
            }
        } catch (RuntimeException e) {
            // not JSON: the text is the message
        }
        // Reached for non-JSON text, for a JSON value that is not an object, and for an object
        // with none of the fields; the whole body is then returned trimmed.
        return body.trim();
    }

    protected String getFailureMessage(Throwable t) {
        String message = t.getMessage();
        // An exception with no message text is reported by its simple class name, so the listener
        // never gets an empty message.
        return StringUtils.hasText(message) ? message : t.getClass().getSimpleName();
    }
}
