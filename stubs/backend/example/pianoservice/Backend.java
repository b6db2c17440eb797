// Stand-in for the piano backend, http://api.pianoservice.example/v1/..., which can't be had here.
// It runs on the JDK's HTTP server at 127.0.0.1 on a free port, and the app reaches it through the
// JVM's proxy setting (useAsProxy). https:// calls go through a CONNECT tunnel to its HTTPS server,
// whose certificate keytool makes for api.pianoservice.example and which useAsProxy trusts.
// It answers each call by its fun, checks each sign with SignUtil, stands for the SMS gateway too
// (it prints each code it makes) and answers billing unpaid.
// Its lists come from data.json beside this file.
package example.pianoservice;

import com.lorritix.piano.util.EncryptUtil;
import com.lorritix.piano.util.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {

    private static final String[] USER_FIELDS = {"nickname", "realname", "phoneno", "gender", "email", "address"};

    /** phone number -> the last code sent to it */
    public final Map<String, String> phoneCodes = new ConcurrentHashMap<>();
    /** phone number -> the password that RestPassword_Phone set */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** chat account -> its plain password */
    public final Map<String, String> chatPasswords = new ConcurrentHashMap<>();
    public final List<Map<String, String>> teacherRequests = new ArrayList<>();
    /** the funs that came over TLS */
    public final Set<String> funsOverTls = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();

    private final Random random = new Random();
    private final JSONObject data;
    private static SSLContext tls;
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;

    public Backend() throws Exception {
        data = new JSONObject(new String(Backend.class.getResourceAsStream("data.json").readAllBytes(), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secureServer.createContext("/", this::handle);
        secureServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::tunnel);
        thread.setDaemon(true);
        thread.start();
    }

    /** Points the JVM's proxy setting, and so every request of the app, at this stand-in. */
    public Backend useAsProxy() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        return this;
    }

    public void stop() throws IOException {
        server.stop(0);
        secureServer.stop(0);
        tunnel.close();
    }

    /** A key and self-signed certificate for api.pianoservice.example, made once by keytool. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File file = File.createTempFile("backend", ".p12");
            file.delete();
            file.deleteOnExit();
            char[] password = "backend".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(password),
                    "-alias", "backend", "-keyalg", "EC", "-validity", "2", "-dname", "CN=api.pianoservice.example",
                    "-ext", "SAN=dns:api.pianoservice.example").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        }
        return tls;
    }

    /** Answers each CONNECT and then passes its bytes to and from the HTTPS server. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                for (int c, newlines = 0; newlines < 4 && (c = in.read()) >= 0; ) {
                    newlines = c == '\r' || c == '\n' ? newlines + 1 : 0;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket target = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort());
                pipe(client, target);
                pipe(target, client);
            } catch (IOException e) {
                // the tunnel was closed by stop()
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // either side closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        if (exchange instanceof HttpsExchange) {
            funsOverTls.add(String.valueOf(params.get("fun")));
        }
        JSONObject answer;
        try {
            answer = answer(params);
        } catch (Exception e) {
            answer = new JSONObject(Map.of("state", "1", "message", "参数错误: " + e, "data", ""));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(Map<String, String> p) throws Exception {
        String sign = p.remove("sign");
        if (!SignUtil.sign(p).equals(sign)) {
            return reply("1", "签名错误", "");
        }
        String fun = p.get("fun");
        switch (fun) {
            case "PhoneCode":
                if (p.get("phoneno").isEmpty()) {
                    return reply("1", "手机号码不能为空", "");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                phoneCodes.put(p.get("phoneno"), code);
                System.out.println("SMS to " + p.get("phoneno") + ": " + code);
                return reply("0", "验证码已发送", "");
            case "CheckPhoneCode":
                return codeMatches(p) ? reply("0", "验证成功", "") : reply("1", "验证码错误", "");
            case "RestPassword_Phone":
                if (!codeMatches(p)) {
                    return reply("1", "验证码错误", "");
                }
                passwords.put(p.get("phoneno"), EncryptUtil.decrypt(p.get("newpwd")));
                return reply("0", "密码已重设", "");
            case "UpdateUserInfo":
                JSONObject info = new JSONObject();
                for (String field : USER_FIELDS) {
                    info.put(field, p.get(field));
                }
                users.put(p.get("accountid"), info);
                return reply("0", "已保存", "");
            case "ShowUserInfo":
                return users.containsKey(p.get("accountid"))
                        ? reply("0", "", users.get(p.get("accountid"))) : reply("1", "没有该用户", "");
            case "FindTeacher":
                synchronized (teacherRequests) {
                    teacherRequests.add(p);
                    return reply("0", "已提交", teacherRequests.size());
                }
            case "GetAppRecommendList":
                return page(select("apps", app -> app.getString("Category").equals(p.get("category"))), p);
            case "GetPianoBookList":
                List<JSONObject> books = select("books", book -> book.getString("Group").equals(p.get("group")));
                Object topBook = "";
                for (JSONObject book : books) {
                    if ("1".equals(book.getString("IsTop"))) {
                        topBook = book;
                    }
                }
                books.remove(topBook);
                return page(books, p).put("topbook", topBook)
                        .put("category", new JSONArray(select("categories", c -> c.getString("Group").equals(p.get("group")))));
            case "IndexList":
                return page(select("videos", video -> video.getString("Title").contains(p.get("queryby"))
                        && (!p.containsKey("filetype") || video.getString("FileType").equals(p.get("filetype")))), p);
            case "BuyGoods":
            case "OrderDetail":
            case "PayOrder":
                if (p.get("accountid").isEmpty() || p.get("token").isEmpty()) {
                    return reply("1", "请先登录", "");
                }
                return reply("1", "未支付", "");
            case "Regist":
                if (p.get("accountid").isEmpty() || p.get("token").isEmpty()) {
                    return reply("1", "账号或令牌为空", "");
                }
                String account = "piano_" + p.get("accountid");
                String password = String.format("%08d", random.nextInt(100000000));
                chatPasswords.put(account, password);
                return reply("0", "注册成功",
                        new JSONObject().put("Account", account).put("Pwd", EncryptUtil.encrypt(password)));
            default:
                return reply("1", "未知的fun: " + fun, "");
        }
    }

    private boolean codeMatches(Map<String, String> p) {
        return p.get("code") != null && p.get("code").equals(phoneCodes.get(p.get("phoneno")));
    }

    private interface Test {
        boolean test(JSONObject item) throws Exception;
    }

    private List<JSONObject> select(String list, Test test) throws Exception {
        JSONArray items = data.getJSONArray(list);
        List<JSONObject> selected = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            if (test.test(items.getJSONObject(i))) {
                selected.add(items.getJSONObject(i));
            }
        }
        return selected;
    }

    /** The page that pageindex (from 1) and pagesize ask for; state "1" when it is empty. */
    private static JSONObject page(List<JSONObject> items, Map<String, String> p) throws Exception {
        int size = Integer.parseInt(p.get("pagesize"));
        int from = Math.min(Math.max(Integer.parseInt(p.get("pageindex")) - 1, 0) * size, items.size());
        List<JSONObject> page = items.subList(from, Math.min(from + size, items.size()));
        return page.isEmpty() ? reply("1", "没有更多数据", "") : reply("0", "", new JSONArray(page));
    }

    private static JSONObject reply(String state, String message, Object data) throws Exception {
        return new JSONObject().put("state", state).put("message", message).put("data", data);
    }
}
