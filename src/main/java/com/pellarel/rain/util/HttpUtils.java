/*
 * Downloads an image over HTTP, sending the given cookie string as the request's Cookie header,
 * and decodes the response body into a Bitmap. A bad URL or any I/O error is printed and
 * swallowed, so callers must treat a null result as failure.
 */
package com.pellarel.rain.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtils
{
    /**
     * 获取网络图片
     * @param urlString 图片网络地址
     * @param cookies 请求携带的Cookie
     * @return Bitmap 返回位图
    */
    public static Bitmap getNetWorkBitmap(String urlString, String cookies)
    {
        // Stays null when the URL is malformed, the connection fails, or the response cannot be
        // decoded as an image.
        Bitmap bitmap = null;
        System.out.println("UrlString::" + urlString);
        try
        {
            URL imgUrl = new URL(urlString);
            HttpURLConnection urlConn = (HttpURLConnection)imgUrl.openConnection();
            // The whole cookie string is sent as one header value, so it must already be in
            // "name=value; name2=value2" form.
            urlConn.setRequestProperty("Cookie", cookies);
            urlConn.setDoInput(true);
            urlConn.connect();
            InputStream is = urlConn.getInputStream();
            // BitmapFactory.decodeStream returns null rather than throwing when the bytes are not
            // a decodable image.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

}
