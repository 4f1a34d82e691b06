package com.calbeto.qahwa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.utils.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import qahwa.server.Server;

/** Runs each test against a fresh replacement server on the address that qahwa.server names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Server server;
    private HttpServer bare;

    @Before
    public void startServer() throws Exception {
        if (System.getProperty("qahwa.server") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("qahwa.server", "http://127.0.0.1:" + socket.getLocalPort() + "/");
            }
        }
        server = Server.start(Integer.parseInt(System.getProperty("qahwa.server").replaceAll(".*:(\\d+)/$", "$1")));
    }

    @After
    public void stopServer() {
        server.stop();
        if (bare != null) bare.stop(0);
    }

    /** In place of the replacement server, answers every call on its port with this status and no body. */
    protected void answerEveryCallWith(int status) throws IOException {
        server.stop();
        bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort()), 0);
        bare.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        bare.start();
    }

    /** Lets the main looper and the network run until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /** The next activity that the app starts, once it has started one. */
    protected static Intent started(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in the seed customer 1 and empties the cart. */
    protected static OrdersManager signInWithEmptyCart() {
        Customer customer = new Customer();
        customer.setId(1);
        Global.customer = customer;
        OrdersManager manager = OrdersManager.getInstance(RuntimeEnvironment.getApplication());
        manager.clearCart().toBlocking().first();
        return manager;
    }
}
