/*
 * Models one school news article and also caches lists in a local SQLite table named school.
 * fromJson builds an article from server JSON: it shortens createTime to its date part and puts
 * ServerUrls.h5BaseUrl in front of relative paths. saveAll writes SchoolTtend, SchoolNews and
 * E_Book lists into that one table, told apart by a type column. clearSchool deletes those rows,
 * and loadNews, loadSchoolTtends and loadBooks each read back one type. Only a few columns are
 * stored, so loaded objects carry fewer fields than parsed ones.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.gartebex.parent.jtjy_app_parent.MyTool.DatabaseHelper;

public class SchoolNews {
    private int id;
    private int readCount;
    private String title,summary,createTime,content,imgKey;
    private String video;

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getCommentsPojos() {
        return commentsPojos;
    }

    public void setCommentsPojos(String commentsPojos) {
        this.commentsPojos = commentsPojos;
    }

    /**
     * Holds the comments array as its JSON text rather than as parsed objects.
     */
    private String commentsPojos;

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    private String detailUrl;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getImgKey() {
        return imgKey;
    }

    public void setImgKey(String imgKey) {
        this.imgKey = imgKey;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * A missing or mistyped key stops parsing at that point; the exception is printed and the
     * partly filled article is returned. id is never read here, so a parsed article keeps id 0.
     */
    public static SchoolNews fromJson(JSONObject object) {
        SchoolNews news = new SchoolNews();
        try {
            news.setTitle(object.getString("title"));
            String timeStr = object.getString("createTime");
            String time;
            // Keeps the first 10 characters, so "YYYY-MM-DD hh:mm:ss" becomes "YYYY-MM-DD".
            // Shorter strings are stored whole.
            if (timeStr.length() > 10) {
                time = timeStr.substring(0, 10);
            } else {
                time = timeStr;
            }

            news.setCreateTime(time);

            news.setContent(object.getString("content"));
            news.setReadCount(object.getInt("readCount"));
            // The JSON value is appended to ServerUrls.h5BaseUrl, so the server is expected to
            // send a path relative to it.
            news.setDetailUrl(ServerUrls.h5BaseUrl+object.getString("detailUrl"));

            // No emptiness check is made here, so an empty imgKey becomes the bare base URL.
            news.setImgKey(ServerUrls.h5BaseUrl+object.getString("imgKey"));
            news.setSummary(object.getString("summary"));
            // Turning the array back into text lets the comments sit in one String field. A
            // missing or non-array value throws here, leaving summary set but video null.
            news.setCommentsPojos(object.getJSONArray("commentsPojos").toString());

            String vedioUrl = object.getString("video");
            String temp="";
            // An empty video value stays "" rather than becoming a bare h5BaseUrl, so callers can
            // test for "" to mean no video.
            temp= vedioUrl.equals("")?"":ServerUrls.h5BaseUrl+vedioUrl;
            news.setVideo(temp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return news;
    }
    /**
     * Opens the writable database once, inserts each item of the three lists as one row, then
     * closes it. All three lists must be non-null. Each insert is its own statement, so a failure
     * partway through leaves the earlier rows in place.
     */
    public static void saveAll(List<SchoolTtend> arrayList,
                               List<SchoolNews> arrayList2, List<E_Book> arrayList3,
                               DatabaseHelper databaseHelper) {

        SQLiteDatabase ds=	databaseHelper.getWritableDatabase();
        // type column: 1 SchoolTtend, 2 SchoolNews, 3 E_Book
        for (int i = 0; i < arrayList.size(); i++) {
            SchoolTtend ttend=arrayList.get(i);
            // Values are passed as bound parameters, so titles containing quotes need no escaping.
            ds.execSQL(
                    "insert into school (type,readcount,id,title,imgkey,time)values(?,?,?,?,?,?)",
                    new Object[] { 1, ttend.getReadCount(), ttend.getId(),ttend.getTitle(), ttend.getIamge(),ttend.getTime() });

        }
        for (int i = 0; i < arrayList2.size(); i++) {
            SchoolNews news=arrayList2.get(i);
            ds.execSQL(
                    "insert into school (type,readcount,id,title,imgkey,time)values(?,?,?,?,?,?)",
                    new Object[] { 2, news.getReadCount(), news.getId(),news.getTitle(), news.getImgKey(),news.getCreateTime() });
        }
        // E_Book rows use the shared columns differently: the book id also fills readcount, the
        // summary goes into title, and time is the empty string. loadBooks reads the summary back
        // from title.
        for (int i = 0; i < arrayList3.size(); i++) {
            E_Book book=arrayList3.get(i);
            ds.execSQL(
                    "insert into school (type,readcount,id,title,imgkey,time)values(?,?,?,?,?,?)",
                    new Object[] {3, book.getId(), book.getId(),book.getSummary(), book.getImgKey(),"" });
        }

        ds.close();
    }
    /**
     * Deletes rows of types 1, 2 and 3 (type < 4), which clears all three cached lists at once.
     * Rows with a type of 4 or higher stay.
     */
    public static void clearSchool(DatabaseHelper dp,
                                   List<SchoolTtend> arrayList, List<SchoolNews> arrayList1) {
        SQLiteDatabase	sd=dp.getReadableDatabase();
        sd.execSQL("DELETE FROM school where type<"+4);

    }
    /**
     * Restores only id, readCount, title and imgKey from type-2 rows. createTime, content,
     * summary, detailUrl and video stay null, and an empty table gives an empty list.
     */
    public static List<SchoolNews> loadNews(DatabaseHelper dp) {
        ArrayList<SchoolNews> newsList = new ArrayList<SchoolNews>();
        SQLiteDatabase sd = dp.getReadableDatabase();
        Cursor cursor = sd.rawQuery("select * from school where type =2",
                null);

        while (cursor.moveToNext()) {
            int readcount = cursor.getInt(cursor.getColumnIndex("readcount"));
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String imgKey = cursor.getString(cursor.getColumnIndex("imgkey"));
            cursor.getString(cursor.getColumnIndex("time"));
            SchoolNews news= new SchoolNews();
            news.setImgKey(imgKey);
            news.setReadCount(readcount);
            news.setId(id);
            news.setTitle(title);

            newsList.add(news);
        }
        cursor.close();
        return newsList;
    }

    /**
     * Works the same way for type-1 rows: readcount, id and title are copied across, and imgkey
     * goes into the field set by setIamge. An empty result gives an empty list.
     */
    public static List<SchoolTtend> loadSchoolTtends(DatabaseHelper dp) {
        ArrayList<SchoolTtend> ttendList = new ArrayList<SchoolTtend>();
        SQLiteDatabase sd = dp.getReadableDatabase();
        Cursor cursor = sd.rawQuery("select * from school where type =1",
                null);

        while (cursor.moveToNext()) {
            Integer readcount = cursor.getInt(cursor.getColumnIndex("readcount"));
            Integer id = cursor.getInt(cursor.getColumnIndex("id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String imgKey = cursor.getString(cursor.getColumnIndex("imgkey"));
            cursor.getString(cursor.getColumnIndex("time"));
            SchoolTtend ttend= new SchoolTtend();
            ttend.setIamge(imgKey);
            ttend.setReadCount(readcount);
            ttend.setId(id);
            ttend.setTitle(title);

            ttendList.add(ttend);
        }
        cursor.close();

        return ttendList;
    }
    /**
     * Turns type-3 rows back into books, taking id from the id column and summary from the title
     * column to match how saveAll wrote them. Only id, summary and imgKey are restored.
     */
    public static List<E_Book> loadBooks(DatabaseHelper dp) {
        ArrayList<E_Book> bookList = new ArrayList<E_Book>();
        SQLiteDatabase sd = dp.getReadableDatabase();
        Cursor cursor = sd.rawQuery("select * from school where type =3",
                null);

        while (cursor.moveToNext()) {
            cursor.getInt(cursor.getColumnIndex("readcount"));
            Integer id = cursor.getInt(cursor.getColumnIndex("id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String imgKey = cursor.getString(cursor.getColumnIndex("imgkey"));
            cursor.getString(cursor.getColumnIndex("time"));
            E_Book book= new E_Book();
            book.setImgKey(imgKey);

            book.setId(id);
            book.setSummary(title);

            bookList.add(book);
        }
        cursor.close();

        return bookList;
    }


}
