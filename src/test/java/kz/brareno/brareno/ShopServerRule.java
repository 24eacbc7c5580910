package kz.brareno.brareno;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.WaitHelper;
import retrofit2.Retrofit;
import shopserver.ShopServer;

/**
 * Starts a fresh shop server stand-in for each test on one loopback port per JVM, points the app at
 * it, and resets the app singletons that outlive a Robolectric test.
 */
public final class ShopServerRule extends ExternalResource {
    private static final String HOST_PROPERTY = "brareno.url.host";
    private ShopServer mServer;

    @Override
    protected void before() throws Exception {
        if (System.getProperty(HOST_PROPERTY) == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty(HOST_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/");
            }
        }
        mServer = ShopServer.start(URI.create(System.getProperty(HOST_PROPERTY)).getPort(), new File("stubs/shop"));
        reset(ServerHelper.class, "mHelper");
        reset(DatabaseHelper.class, "mHelper");
        reset(WaitHelper.class, "mDialog");
        reset(com.squareup.picasso.Picasso.class, "singleton");
    }

    @Override
    protected void after() {
        mServer.stop();
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper, where the app's server callbacks arrive, until the condition holds. The
     * clock moves on 10 ms a round, so that delayed work (Picasso's batches, animations) happens.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(null, condition);
    }

    /**
     * As waitFor, drawing the activity's window each round: a drawer slides only while it is drawn.
     */
    public static void waitFor(Activity activity, Callable<Boolean> condition) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 1000; i++) {
            if (activity != null) {
                activity.getWindow().getDecorView().draw(canvas);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Runs the main looper until every request the app has sent is answered and its callback has run. */
    public static void settle() throws Exception {
        Field field = ServerHelper.class.getDeclaredField("mRetrofit");
        field.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) ((Retrofit) field.get(ServerHelper.getInstance())).callFactory()).dispatcher();
        Callable<Boolean> answered = () -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0;
        do {
            waitFor(answered);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!answered.call());
    }

    /** Runs one ServerHelper request, waits for its answer and returns its data (null on an error). */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<ServerHelper.ServiceCallback<T>> request) throws Exception {
        Object[] answer = new Object[2];
        request.accept((data, error) -> {
            answer[0] = data;
            answer[1] = true;
        });
        waitFor(() -> answer[1] != null);
        return (T) answer[0];
    }

    /** Signs the sample user in without the UI and returns the token. */
    public static String signIn() throws Exception {
        String token = call(cb -> ServerHelper.getInstance().login("demo@example.com", "secret1", cb));
        PreferencesHelper.setUserToken(RuntimeEnvironment.getApplication(), token);
        return token;
    }

    /** The message of the latest dialog still showing, or null. */
    public static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** The class name of the screen the activity started last. */
    public static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
