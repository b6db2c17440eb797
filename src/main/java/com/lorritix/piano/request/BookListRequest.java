/*
 * Loads a page of piano books for a group and hands the parsed result to a Handler as message 2.
 * loadBookList records whether a loading dialog is shown, then signs and posts. onSuccess builds a
 * BookListResult from the category list, an optional top book and the page of books. It then
 * reconciles each book's status with the copies stored locally through BookManager. A JSON error
 * sends null to the handler; a network error sends nothing.
 */
package com.lorritix.piano.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.bean.Book;
import com.lorritix.piano.bean.BookListResult;
import com.lorritix.piano.data.BookManager;
import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.http.RequestListener;
import com.lorritix.piano.util.SignUtil;
import com.lorritix.piano.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListRequest extends BaseRequest implements RequestListener {
    private static final String TAG = BookListRequest.class.getSimpleName();

    private Context context;
    private Handler handler;
    /**
     * Holds the flag passed to the latest loadBookList call. The callbacks cancel the dialog only
     * when it was shown.
     */
    private boolean showLoading = false;
    private LoadingDialog loadingDialog;

    public BookListRequest(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.setRequestListener(this);
        loadingDialog = new LoadingDialog();
    }

    @Override
    public void onError(Object tag, int errorCode) {
        if(showLoading){
            loadingDialog.dialog.cancel();
        }
        // Unlike onSuccess, no message is posted here, so the handler hears only about responses
        // that arrived.
        Toast.makeText(context, "网络不正常", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(Object tag, JSONObject response) {
        if(showLoading){
            loadingDialog.dialog.cancel();
        }
        BookListResult bookList = new BookListResult();
        List<Map<String , String>> list = new ArrayList<>();
        // Created up front so a state-"0" response without a top book still sets an empty Book on
        // the result, never null.
        Book topBook = new Book();
        List<Book> otherList = new ArrayList<>();

        // Opened here and closed in the finally block, so the database handle is released whether
        // parsing succeeds or throws.
        BookManager manager = new BookManager();

        try {
            // 添加类别数据
            String category = response.getString("category");
            // The category field holds a JSON array encoded as text. An empty string skips parsing
            // and leaves the result's category list unset.
            if (!category.equals("")) {
                // 类别数据存在
                JSONArray categoryData = new JSONArray(category);

                for (int i = 0; i < categoryData.length(); i++) {
                    JSONObject object = categoryData.getJSONObject(i);

                    Map<String, String> map = new HashMap<>();
                    map.put("CategoryID", object.getString("CategoryID"));
                    map.put("CategoryName", object.getString("CategoryName"));
                    list.add(map);
                }
                bookList.setCategoryList(list);
            }

            // state为“0”时解析乐谱数据
            if ("0".equals(response.getString("state"))) {

                // 置顶乐谱
                if(!"null".equals(response.getString("topbook")) && !"".equals(response.getString("topbook"))){
                    // Parsed as an object only when the topbook text is neither "null" nor empty;
                    // otherwise the empty Book created above is kept.
                    JSONObject book = response.getJSONObject("topbook");
                    topBook.machineId = PianoApp.machineId;
                    topBook.hardLevel = book.getString("HardLevel");
                    topBook.bookName = book.getString("BookName");
                    topBook.bookVers = book.getString("BookVers");
                    // latestVers starts as the server's BookVers. The local comparison below uses
                    // the stored copy's bookVers against this value.
                    topBook.latestVers = book.getString("BookVers");
                    topBook.isNew = book.getString("IsNew");
                    topBook.bookAuthor = book.getString("BookAuthor");
                    topBook.md5 = book.getString("MD5");
                    topBook.isTop = book.getString("IsTop");
                    topBook.updateTime = book.getString("UpdateTime");
                    topBook.group = book.getString("Group");
                    topBook.status = book.getString("Status");
                    topBook.bookId = book.getString("BookID");
                    topBook.bookDesc = book.getString("BookDesc");
                    topBook.categoryId = book.getString("CategoryID");
                    // SortID is read as an int. A non-numeric value throws, and the whole result
                    // becomes null.
                    topBook.sortId = book.getInt("SortID");
                    topBook.bookImg = book.getString("BookImg");
                    topBook.hasVideo = book.getString("HasVedio");
                    topBook.size = book.getString("Size");

                    //判断状态
                    List<Book> books = manager.queryBooks(PianoApp.machineId, 2, topBook.bookId);
                    if(books != null && books.size() > 0){
                        Book storedBook = books.get(0);
                        // A server status of "0" is replaced only when the stored copy has status
                        // "1": it becomes "1" if the versions match, otherwise "2". For example,
                        // stored version "3" against server version "4" gives "2". Any other
                        // stored status leaves "0".
                        if("0".equals(topBook.status) && !"0".equals(storedBook.status)){
                            if ("1".equals(storedBook.status)) {
                                if (storedBook.bookVers.equals(topBook.bookVers)) {
                                    topBook.status = "1";
                                }else{
                                    topBook.status = "2";
                                }
                            }
                        }
                    }
                }
                bookList.setTopBook(topBook);

                // data is required when the state is "0". If it is missing, the JSONException
                // discards the categories and top book as well.
                JSONArray data = response.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);

                    // Filled with the same fields as the top book, but without the local status
                    // check, which the nested loop below performs.
                    Book book = new Book();
                    book.machineId = PianoApp.machineId;

                    book.hardLevel = object.getString("HardLevel");
                    book.bookName = object.getString("BookName");
                    book.bookVers = object.getString("BookVers");
                    book.latestVers = object.getString("BookVers");
                    book.isNew = object.getString("IsNew");
                    book.bookAuthor = object.getString("BookAuthor");
                    book.md5 = object.getString("MD5");
                    book.isTop = object.getString("IsTop");
                    book.updateTime = object.getString("UpdateTime");
                    book.group = object.getString("Group");
                    book.status = object.getString("Status");
                    book.bookId = object.getString("BookID");
                    book.bookDesc = object.getString("BookDesc");
                    book.categoryId = object.getString("CategoryID");
                    book.sortId = object.getInt("SortID");
                    book.bookImg = object.getString("BookImg");
                    book.hasVideo = object.getString("HasVedio");
                    book.size = object.getString("Size");

                    otherList.add(book);
                }
                //先获取本地书籍更新信息
                List<Book> books = manager.queryBooks(PianoApp.machineId, 2, "");
                int booksSize = books.size();
                int otherListSize = otherList.size();
                //遍历本地书籍列表
                for (int j = 0; j < booksSize; j++) {
                    Book book = books.get(j);
                    //遍历乐谱列表
                    for(int k = 0; k < otherListSize; k++){
                        Book otherBook = otherList.get(k);
                        //判断状态
                        if(book.bookId.equals(otherBook.bookId) && "0".equals(otherBook.status)){
                            if("0".equals(book.status)){
                                break;
                            }
                            if ("1".equals(book.status)) {
                                if (book.bookVers.equals(otherBook.bookVers)) {
                                    otherBook.status = "1";
                                }else{
                                    otherBook.status = "2";
                                }
                                break;
                            }
                        }
                    }
                }
                bookList.setBookList(otherList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Null tells the handler that parsing failed; whatever was filled in before the error
            // is dropped.
            bookList = null;
        } finally {
            manager.close();
        }

        Message message = new Message();
        // Sent after the finally block, so the local database is already closed when the handler
        // runs.
        message.what = 2;
        message.obj = bookList;
        handler.sendMessage(message);

    }

    public void loadBookList(String group, int pageIndex, int pageSize, boolean showLoading) {
        // Stored before posting because the callbacks read it to decide whether to cancel the
        // dialog.
        this.showLoading = showLoading;
        Map<String, String> paramMap = new HashMap<>();
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        paramMap.put("group", group);
        paramMap.put("pageindex", "" + pageIndex);
        paramMap.put("pagesize", "" + pageSize);
        paramMap.put("fun", "GetPianoBookList");

        paramMap.put("mechineid", PianoApp.machineId);

        paramMap.put("time", "" + timeStamp);
        // The signature input is the map with group, paging, function, machine id and time already
        // in it.
        paramMap.put("sign", SignUtil.sign(paramMap));
        if(showLoading){
            loadingDialog.show(context);
        }
        this.post("http://api.pianoservice.example/v1/Book/GetPianoBookList", paramMap, this);
    }
}
