// Stand-in for the piano backend, http://api.pianoservice.example/v1/..., which can't be had here.
// It runs on the JDK's HTTP server at 127.0.0.1 on a free port, and the app reaches it through the
// JVM's proxy setting (useAsProxy). It answers each call by its fun, checks each sign with SignUtil,
// stands for the SMS gateway too (it prints each code it makes) and answers billing unpaid.
// Its lists come from data.json beside this file.
package example.pianoservice;

import com.lorritix.piano.util.EncryptUtil;
import com.lorritix.piano.util.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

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
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();

    private final Random random = new Random();
    private final JSONObject data;
    private final HttpServer server;

    public Backend() throws Exception {
        data = new JSONObject(new String(Backend.class.getResourceAsStream("data.json").readAllBytes(), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the JVM's proxy setting, and so every request of the app, at this stand-in. */
    public Backend useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        server.stop(0);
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
