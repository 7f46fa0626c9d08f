/*
 * Exercises the net layer against the AppTestBase server with no activity on screen. One test
 * takes a logged-in account through feedback, address create, edit, list and delete, an engineer's
 * location, and an order's detail and cash payment. The other pins how each kind of failure
 * reaches the message an ApiAsyncTask shows. errorOf runs a Call inside a task and waits for
 * onPostExecute, and errorAt points the api.server system property elsewhere for a single call.
 * Server state is changed by seed and move calls between the app calls, so the order of steps
 * matters.
 */
package cn.com.belvetor.client.net;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.api.OrderApi;
import cn.com.belvetor.client.model.AddressEntity;
import cn.com.belvetor.client.model.EngineerLocationEntity;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.PayChannel;
import cn.com.belvetor.client.net.api.ALiYunApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApiTest extends AppTestBase {

    @Test
    public void apiCallsNoScreenUsesWorkAgainstTheBackend() throws Exception {
        // Logging in gives the later calls a token; the server records feedback as "mobile: text",
        // which the next assertion looks for.
        login("13800024001");
        AppApi.getInstance(context).feedback("地图加载太慢");
        assertTrue(server.feedbacks().contains("13800024001: 地图加载太慢"));

        AddressApi addressApi = AddressApi.getInstance(context);
        AddressEntity home = addressApi.postAddress(new AddressEntity("家", "天府大道100号", "028", 30.55, 104.06));
        // The server assigns a positive id on create, and editAddress and deleteAddress both
        // address the row by that id.
        assertTrue(home.addressId > 0);
        addressApi.editAddress(home.addressId, new AddressEntity("公司", "天府大道200号", "028", 30.6, 104.07));
        List<AddressEntity> saved = addressApi.getAddresses();
        // One row, holding the new label, shows that the edit replaced the address instead of
        // adding a second one.
        assertEquals(1, saved.size());
        assertEquals("公司", saved.get(0).label);
        assertEquals("天府大道200号", saved.get(0).address);
        addressApi.deleteAddress(home.addressId);
        assertTrue(addressApi.getAddresses().isEmpty());

        long engineerId = server.seedEngineer("张工", "E24001", "13900024001", 30.66, 104.07);
        EngineerLocationEntity location = EngineerApi.getInstance(context).getEngineerLocation(engineerId);
        assertEquals(30.66, location.lat, 1e-9);
        assertEquals(104.07, location.lng, 1e-9);

        String orderId = server.seedOrder("13800024001", "wa", "天府广场", "");
        // Moving the order from wa to ea with the engineer makes the detail carry that engineer's
        // profile.
        server.moveOrder(orderId, "ea", engineerId);
        OrderEntity order = OrdersApi.getInstance(context).detail(orderId);
        assertEquals(orderId, order.orderId);
        assertEquals("ea", order.state);
        assertEquals("天府广场", order.address);
        assertEquals("张工", order.getEngineerProfile().getNickname());
        // The order is moved to wp with engineer id 0 before paying; a cash payment returns the
        // order already in state oc.
        server.moveOrder(orderId, "wp", 0);
        assertEquals("oc", OrderApi.getInstance(context).uploadPayment(orderId, PayChannel.CASH_PAY, "", 0, 0).state);
    }

    @Test
    public void apiClientErrorsReachTheTaskMessage() throws Exception {
        // HTTP status: no token -> the local 403 text
        assertEquals(text(R.string.error_message_403), errorOf(new Call() {
            public void run() throws ApiException {
                AddressApi.getInstance(context).getAddresses();
            }
        }));
        // 2xx body {"error":...}: the server's message
        assertEquals("反馈内容不能为空", errorOf(new Call() {
            public void run() throws ApiException {
                AppApi.getInstance(context).feedback(" ");
            }
        }));
        // 2xx body that is not JSON (an object of the storage) -> 20001
        login("13800024002");
        File file = new File(context.getCacheDir(), "note.bin");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        final String key = ALiYunApi.getInstance(context).uploadAvatar(file.getPath());
        assertEquals(text(R.string.error_message_20001), errorOf(new Call() {
            public void run() throws ApiException {
                ApiClient.getInstance(context).get("http://api.example/oss/" + key);
            }
        }));
        // Reused by both redirected cases below, where api.server points at a local listener
        // instead of the shared test server.
        Call latestVersion = new Call() {
            public void run() throws ApiException {
                AppApi.getInstance(context).getLatestVersion();
            }
        };
        // 2xx body whose code has a local text: the local text replaces the server's
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            // HTTP 200 carrying an error object with code 404: the expected message is the local
            // resource text, not "version not found".
            byte[] body = "{\"error\":{\"code\":404,\"message\":\"version not found\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            assertEquals(text(R.string.error_message_404), errorAt("http://127.0.0.1:" + other.getAddress().getPort(), latestVersion));
        } finally {
            other.stop(0);
        }
        // no connection (closed port) -> 99999
        int closedPort;
        // The socket is closed when the try block ends, so nothing listens on that port and the
        // call fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(text(R.string.error_message_99999), errorAt("http://127.0.0.1:" + closedPort, latestVersion));
    }

    /**
     * Unlike Runnable, this lets the anonymous blocks throw ApiException for the task to handle.
     */
    private interface Call {
        void run() throws ApiException;
    }

    private String text(int id) {
        return context.getString(id);
    }

    /** The call run once with api.server pointing elsewhere. */
    private String errorAt(String url, Call call) {
        // The previous value is restored in finally, so later calls reach the shared test server
        // again.
        String saved = System.getProperty("api.server");
        System.setProperty("api.server", url);
        try {
            return errorOf(call);
        } finally {
            System.setProperty("api.server", saved);
        }
    }

    /** The message an ApiAsyncTask running the call hands to onPostExecute; fails when it was no error. */
    private String errorOf(final Call call) {
        // A one-element array lets the anonymous task hand its result back; null means
        // onPostExecute has not run yet.
        final String[] shown = new String[1];
        new ApiAsyncTask<Void>() {
            @Override
            protected Void doInBackground() throws ApiException {
                call.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // A call that succeeds yields the literal "no error", so the caller's assertEquals
                // fails with that text instead of waiting forever.
                shown[0] = isError() ? message : "no error";
            }
        }.execute();
        // The task does its work off the calling path and posts the result back, so the result is
        // polled for instead of read at once.
        waitFor(() -> shown[0] != null);
        return shown[0];
    }
}
