/*
 * Drives each request class against the Backend and checks two things: what reaches the caller,
 * either a Handler message or a RequestListener callback, and what the backend recorded, such as
 * sent codes, reset passwords and chat accounts. Handler-based requests are judged by message.what
 * and by the type and content of message.obj. Listener-based requests are judged through Answer.
 * signIn fills the preferences UserSession reads, for requests that take the account from there.
 */
package com.lorritix.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import com.hx.chat.ChatClient;
import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.bean.Book;
import com.lorritix.piano.bean.BookListResult;
import com.lorritix.piano.chat.Login;
import com.lorritix.piano.data.BookManager;
import com.lorritix.piano.data.UserSession;
import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.request.AccountPhoneCodeRequest;
import com.lorritix.piano.request.AppRecommendQueryRequest;
import com.lorritix.piano.request.AppRecommendRequest;
import com.lorritix.piano.request.BookListRequest;
import com.lorritix.piano.request.BuyGoodsRequest;
import com.lorritix.piano.request.ChatRegistRequest;
import com.lorritix.piano.request.OrderRequest;
import com.lorritix.piano.request.PhoneCodeRequest;
import com.lorritix.piano.request.ResetPasswordRequest;
import com.lorritix.piano.request.UserInfoRequest;
import com.lorritix.piano.request.VideoListRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RequestsTest extends AppTestBase {

    /**
     * Used by every test as the key into the backend's phoneCodes and passwords maps.
     */
    private static final String PHONE = "13800000001";

    private void signIn() {
        // Writes the same keys UserSession reads; commit() writes synchronously before the request
        // is made.
        activity.getSharedPreferences(UserSession.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("accountId", "1001").putString("token", "tok")
                .putString("nickName", "小明").putString("headImg", "head.png").commit();
    }

    @Test
    public void accountPhoneCodeHandsAnswerToHandler() throws Exception {
        // The third constructor argument, 7, comes back as message.what.
        new AccountPhoneCodeRequest(activity, handler, 7).requestPhoneCode(PHONE, "1");

        Message message = awaitMessage();
        assertEquals(7, message.what);
        // obj is the raw JSON text here, and state "0" is the backend's success answer to
        // PhoneCode.
        assertEquals("0", new JSONObject((String) message.obj).getString("state"));
        assertTrue(backend.phoneCodes.containsKey(PHONE));
        // The loading dialog the request opened must be closed once the answer is in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void accountPhoneCodeRefusedShowsServerMessage() throws Exception {
        // The backend refuses an empty phone number with state "1" and its own message.
        new AccountPhoneCodeRequest(activity, handler, 7).requestPhoneCode("", "1");

        // A refusal shows the server's message as a toast and sends nothing to the handler.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void noServerGivesOnErrorAndNullMessage() throws Exception {
        // With the backend stopped, connecting through the proxy fails, so both requests end in a
        // network error.
        backend.stop();
        Answer answer = new Answer();
        PhoneCodeRequest request = new PhoneCodeRequest();
        request.setRequestListener(answer);
        request.sendPhoneCode("1001", "tok", PHONE, PianoApp.machineId);
        new AccountPhoneCodeRequest(activity, handler, 7).requestPhoneCode(PHONE, "1");

        // The handler still gets what 7, but with a null obj, and the toast shows the app's
        // network message.
        Message message = awaitMessage();
        assertEquals(7, message.what);
        assertNull(message.obj);
        assertEquals("网络不正常", ShadowToast.getTextOfLatestToast());
        assertNull(answer.await());
        // PhoneCodeRequest passes BaseRequest's code through unchanged, here ERROR_NETWORK, which
        // is -1.
        assertEquals(BaseRequest.ERROR_NETWORK, (int) answer.errorCode);
    }

    @Test
    public void resetPasswordSendsNewPasswordEncrypted() throws Exception {
        // A code is sent first so the reset can quote the code the backend kept for PHONE.
        new AccountPhoneCodeRequest(activity, handler, 7).requestPhoneCode(PHONE, "2");
        awaitMessage();

        new ResetPasswordRequest(activity, handler, 8).resetPassword(activity, PHONE, "newSecret", backend.phoneCodes.get(PHONE));

        Message message = awaitMessage();
        assertEquals(8, message.what);
        assertEquals("0", new JSONObject((String) message.obj).getString("state"));
        // The backend decrypts newpwd with EncryptUtil, so getting the plain text back shows the
        // request sent it DES-encrypted.
        assertEquals("newSecret", backend.passwords.get(PHONE));
        // The backend adds a fun to funsOverTls only when it arrives over https.
        assertTrue(backend.funsOverTls.contains("RestPassword_Phone"));
    }

    @Test
    public void phoneCodeIsSentThenChecked() throws Exception {
        Answer sent = new Answer();
        PhoneCodeRequest request = new PhoneCodeRequest();
        request.setRequestListener(sent);
        // After sending, backend.phoneCodes holds the code, which is then checked with the same
        // request object and a new listener.
        request.sendPhoneCode("1001", "tok", PHONE, PianoApp.machineId);
        assertEquals("0", sent.await().getString("state"));

        Answer checked = new Answer();
        // The first answer has already been awaited, so replacing the listener cannot redirect it.
        request.setRequestListener(checked);
        request.checkPhoneCode(PHONE, backend.phoneCodes.get(PHONE), PianoApp.machineId);
        assertEquals("0", checked.await().getString("state"));
    }

    @Test
    public void bookListMergesStatusOfStoredBooks() throws Exception {
        // Rows are written straight into books.db as books already downloaded on this machine,
        // before the list is requested.
        BookManager manager = new BookManager();
        SQLiteDatabase db = manager.getWritableDatabase();
        // Each row is book_id, type, book_vers, status: four rows of type 2 and one of type 1.
        String[][] rows = {{"0", "2", "9", "1"}, {"100", "2", "3", "1"}, {"101", "2", "1", "1"},
                {"102", "2", "5", "0"}, {"103", "1", "1", "1"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("machine_id", PianoApp.machineId);
            values.put("book_id", row[0]);
            values.put("type", Integer.parseInt(row[1]));
            values.put("book_vers", row[2]);
            values.put("status", row[3]);
            db.insert("book", null, values);
        }
        manager.close();

        // The assertions below expect 100 to stay "1", 101 stored as "1" at version 1 to come back
        // "2", 102 stored as "0" to stay "0", and 103, stored only with type 1, to come back "0".
        new BookListRequest(activity, handler).loadBookList("1", 1, 10, true);

        Message message = awaitMessage();
        // 2 is the message.what this request uses, and obj arrives as a BookListResult, not JSON
        // text.
        assertEquals(2, message.what);
        BookListResult result = (BookListResult) message.obj;
        // The backend sends the categories of the requested group and moves the IsTop book out of
        // the page into topbook.
        assertEquals(2, result.getCategoryList().size());
        assertEquals("100", result.getTopBook().bookId);
        assertEquals("1", result.getTopBook().status);
        StringBuilder statuses = new StringBuilder();
        for (Book book : result.getBookList()) {
            statuses.append(book.bookId).append(':').append(book.status).append(' ');
        }
        assertEquals("101:2 102:0 103:0 ", statuses.toString());
    }

    @Test
    public void bookListWithoutBooksKeepsCategories() throws Exception {
        // Page 9 of size 10 lies past the end, so the backend answers state "1" with no data; it
        // still adds the categories, and the book list comes back null.
        new BookListRequest(activity, handler).loadBookList("1", 9, 10, false);

        BookListResult result = (BookListResult) awaitMessage().obj;
        assertEquals("练习曲", result.getCategoryList().get(0).get("CategoryName"));
        assertNull(result.getBookList());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void appRecommendListReachesHandlerAndListener() throws Exception {
        // The same list is fetched through two classes: AppRecommendRequest posts it as what 36
        // with a list of string maps, and AppRecommendQueryRequest hands the raw JSON to its
        // listener.
        new AppRecommendRequest(activity, handler).getAppRecommendList(1, 10);

        Message message = awaitMessage();
        assertEquals(36, message.what);
        List<Map<String, String>> apps = (List<Map<String, String>>) message.obj;
        assertEquals(2, apps.size());
        assertEquals("鼓谱", apps.get(0).get("Title"));

        Answer answer = new Answer();
        AppRecommendQueryRequest query = new AppRecommendQueryRequest();
        query.setRequestListener(answer);
        query.getAppRecommendList(1, 1);
        assertEquals(1, answer.await().getJSONArray("data").length());
    }

    @Test
    public void buyGoodsAnswersUnpaid() throws Exception {
        // The backend answers every billing call as unpaid, so this checks only the state and
        // message keys of the map posted as what 19.
        new BuyGoodsRequest(activity, handler, "1001", "tok", "100").buyGoods();

        Message message = awaitMessage();
        assertEquals(19, message.what);
        Map<?, ?> result = (Map<?, ?>) message.obj;
        assertEquals("1", result.get("state"));
        assertEquals("未支付", result.get("message"));
    }

    @Test
    public void ordersGoWithTheSessionsAccount() throws Exception {
        // The account and token come from the session signIn filled; the backend would answer
        // empty ones with 请先登录 rather than 未支付.
        signIn();
        Answer detail = new Answer();
        OrderRequest request = new OrderRequest();
        request.setRequestListener(detail);
        request.getOrderDetail("9", "book");
        assertEquals("未支付", detail.await().getString("message"));

        Answer paid = new Answer();
        request.setRequestListener(paid);
        request.payOrder("9", "book", "1");
        assertEquals("未支付", paid.await().getString("message"));
    }

    @Test
    public void chatRegistrationSignsInWithAndWithoutAutoLogin() throws Exception {
        // signIn also supplies the nickname and head image that are later saved as the friend
        // entry.
        signIn();
        ChatRegistRequest auto = new ChatRegistRequest(activity, handler);
        // With autoLogin on, registration stores the account and encrypted password in Login and
        // signs ChatClient in.
        auto.setAutoLogin(true);
        auto.regist("1001", "tok");
        // The backend names the chat account piano_ plus the account id; the wait ends when
        // ChatClient reports that name as its current user.
        await(() -> "piano_1001".equals(ChatClient.getInstance().getCurrentUser()));

        Login login = Login.getInstance();
        assertEquals("piano_1001", login.getUserName());
        // Login keeps the password encrypted as the backend sent it, so getPassword must decrypt
        // to the plain password the backend generated.
        assertEquals(backend.chatPasswords.get("piano_1001"), login.getPassword());
        Map<String, ?> saved = activity.getSharedPreferences(Login.PREFERENCES, Context.MODE_PRIVATE).getAll();
        assertEquals("小明", saved.get("friend.piano_1001.nickName"));
        assertEquals("head.png", saved.get("friend.piano_1001.headImg"));

        // Even without setAutoLogin, ChatClient must end up signed in as piano_1002.
        new ChatRegistRequest(activity, handler).regist("1002", "tok");
        await(() -> "piano_1002".equals(ChatClient.getInstance().getCurrentUser()));
    }

    @Test
    public void chatRegistrationRefusedSends1002() throws Exception {
        // The backend refuses an empty account and token, and the handler then gets what 1002.
        new ChatRegistRequest(activity, handler).regist("", "");

        assertEquals(1002, awaitMessage().what);
    }

    @Test
    public void userInfoIsUpdatedThenShown() throws Exception {
        UserInfoRequest request = new UserInfoRequest();
        Answer updated = new Answer();
        request.setRequestListener(updated);
        // The backend keeps the saved fields under the account id, so showUserInfo for 1001
        // returns what was just stored.
        request.updateUserInfo("1001", "小明", "王明", PHONE, "1", "ming@example.com", "北京", "tok", PianoApp.machineId);
        assertEquals("0", updated.await().getString("state"));

        Answer shown = new Answer();
        request.setRequestListener(shown);
        request.showUserInfo("1001", "tok", PianoApp.machineId);
        JSONObject info = shown.await().getJSONObject("data");
        assertEquals("小明", info.getString("nickname"));
        assertEquals("北京", info.getString("address"));
    }

    @Test
    public void findTeacherIsKept() throws Exception {
        UserInfoRequest request = new UserInfoRequest();
        Answer answer = new Answer();
        request.setRequestListener(answer);
        // The backend stores the raw parameter map and answers with the number of requests so far,
        // which is 1 for the fresh backend each test gets.
        request.findTeacher(PianoApp.machineId, "1001", "tok", PHONE, "小明", "北京", "", "上门", "200",
                "女", "5", "1", "儿童");

        assertEquals(1, answer.await().getInt("data"));
        assertEquals("小明", backend.teacherRequests.get(0).get("stuname"));
    }

    @Test
    public void videoListFiltersByFileType() throws Exception {
        VideoListRequest request = new VideoListRequest();
        Answer all = new Answer();
        request.setRequestListener(all);
        // With 0 the backend receives no FileType filter and returns both matching videos; with 2,
        // only the video whose FileType is "2" remains.
        request.getVideoList("小星星", 1, 10, 0);
        assertEquals(2, all.await().getJSONArray("data").length());

        Answer typed = new Answer();
        request.setRequestListener(typed);
        request.getVideoList("小星星", 1, 10, 2);
        JSONArray videos = typed.await().getJSONArray("data");
        assertEquals(1, videos.length());
        assertEquals("2", videos.getJSONObject(0).getString("FileType"));
    }
}
