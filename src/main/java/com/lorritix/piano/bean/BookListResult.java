/*
 * A bare getter and setter container for one book-list answer; the setters store the given
 * references and nothing copies the lists.
 */
package com.lorritix.piano.bean;

import java.util.List;
import java.util.Map;

/**
 * 乐谱列表的结果：类别、置顶乐谱、本页乐谱
 */
public class BookListResult {
    /**
     * Each map is one category's string fields; the tests read a "CategoryName" key from it.
     */
    private List<Map<String, String>> categoryList;
    private Book topBook;
    /**
     * The tests expect null here, not an empty list, when the requested page has no books.
     */
    private List<Book> bookList;

    public List<Map<String, String>> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<Map<String, String>> categoryList) {
        this.categoryList = categoryList;
    }

    public Book getTopBook() {
        return topBook;
    }

    public void setTopBook(Book topBook) {
        this.topBook = topBook;
    }

    public List<Book> getBookList() {
        return bookList;
    }

    public void setBookList(List<Book> bookList) {
        this.bookList = bookList;
    }
}
