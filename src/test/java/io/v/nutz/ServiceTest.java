/*
 * The static block runs once per JVM, before any subclass test. It starts a local HTTP recorder
 * for outgoing messages, points msg.wechat.url at it, boots the full application on a fixed port
 * against a test database, and keeps the application's Dao. The helpers insert units, unions and
 * users directly into tables, and send POST requests under /mobile/activity/ as a given login with
 * the shared test password.
 */
package io.v.nutz;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.nutz.boot.NbApp;
import org.nutz.dao.Chain;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/**
 * Starts the service once on the test database, with a recorder in place of the WeChat Work message server.
 * Persons sign in by HTTP Basic with the password "pw".
 */
public abstract class ServiceTest {

    /**
     * Holds each request body the recorder receives, in arrival order, and is never cleared;
     * copy-on-write because the server thread appends while test threads read.
     */
    protected static final List<String> messages = new CopyOnWriteArrayList<>();
    protected static final Dao dao;
    private static final HttpClient client = HttpClient.newHttpClient();

    static {
        try {
            // Port 0 lets the system choose a free port, which is read back below to build the
            // URL.
            HttpServer wecom = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            wecom.createContext("/", exchange -> {
                messages.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                // A length of -1 sends a 200 with no body, which is enough because MsgApi never
                // reads the reply.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            wecom.start();
            // Set before the application is built below, so the setting is present when it starts.
            System.setProperty("msg.wechat.url", "http://127.0.0.1:" + wecom.getAddress().getPort() + "/");
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so wrapThrow rethrows the
            // failure unchecked.
            throw Lang.wrapThrow(e);
        }
        System.setProperty("server.port", "18080");
        // The database is created if it is missing, and MainLauncher.init runs schema.sql when the
        // service starts.
        System.setProperty("jdbc.url", "jdbc:mariadb://127.0.0.1:3306/union_mobile_test?createDatabaseIfNotExist=true&useMysqlMetadata=true");
        NbApp app = new NbApp(MainLauncher.class);
        // execute returns false if startup fails; throwing here fails class initialization, and
        // with it every test.
        if (!app.execute()) {
            throw new IllegalStateException("the service did not start");
        }
        // The service's own Dao, so tests read and change the same rows the actions use.
        dao = app.getAppContext().getIoc().get(Dao.class);
    }

    /**
     * Inserts a row under a new id and returns the id.
     */
    protected static String row(String table, Object... columnsAndValues) {
        // Each call uses a fresh random id, so rows from earlier runs on the persistent database
        // never collide.
        String id = R.UU32();
        Chain chain = Chain.make("id", id);
        // Arguments alternate column name and value; row(t, "a", 1, "b", 2) inserts id, a=1 and
        // b=2, and an odd count throws when the last value is read.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            chain.add((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        dao.insert(table, chain);
        return id;
    }

    /**
     * A union and its unit, under one id.
     */
    protected static String unit() {
        String id = row("activity_basic_union", "unionname", "工会");
        // The unit takes the union's id, so that one id serves as both the unit id and the union
        // id.
        dao.insert("activity_basic_unit", Chain.make("id", id).add("name", "单位" + id).add("unionid", id));
        return id;
    }

    /**
     * A person of the unit (and its union) with the roles; the login name is the id.
     */
    protected static String user(String unit, String roles) {
        String id = R.UU32();
        // The login name is the id itself, unitid and unionid both take the unit's id, and the
        // password is stored as a SHA-256 hash.
        dao.insert("sys_user", Chain.make("id", id).add("loginname", id).add("username", "name" + id).add("sex", "女")
                .add("mobile", "13800000000").add("unitid", unit).add("unionid", unit).add("password", Lang.sha256("pw")).add("roles", roles));
        return id;
    }

    protected static HttpResponse<String> send(String login, String path, Object... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // Builds a form body from alternating names and values; values are URL-encoded and
            // names are not, so ("a", "x y") gives a=x+y.
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), UTF_8));
        }
        // Every call is a POST, authenticated with HTTP Basic for the login and the shared test
        // password.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080/mobile/activity/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":pw").getBytes(UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString()))
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Calls a JSON action and returns its Result.
     */
    protected static NutMap call(String login, String path, Object... params) throws Exception {
        // The body must be JSON; an HTML page would fail to parse here.
        return Json.fromJson(NutMap.class, send(login, path, params).body());
    }

    /**
     * The rows of a paged Result.
     */
    protected static List<NutMap> page(NutMap result) {
        // Expects data to hold a Pagination object whose rows sit under list.
        return result.getAs("data", NutMap.class).getList("list", NutMap.class);
    }

    protected static List<String> ids(List<NutMap> rows) {
        return rows.stream().map(row -> row.getString("id")).toList();
    }
}
