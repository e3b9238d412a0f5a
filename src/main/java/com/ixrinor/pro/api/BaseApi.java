/*
 * Base for API clients that build signed request URLs and send them either through AQuery
 * asynchronously or along a blocking path. request adds the token, the app version and a signature
 * from the subclass's getSign, then appends the query params to the URL. With async set, the call
 * goes to AQuery and request returns null. Otherwise syncRequest performs a GET or a multipart
 * POST, converts the bytes with the shared Transformer, invokes the callback, and substitutes a
 * default object carrying an error when no result was produced.
 */
package com.ixrinor.pro.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.Transformer;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.data.Frame;
import com.ixrinor.pro.data.apiresponses.ErrorContainer;
import com.ixrinor.pro.data.errors.BaseError;
import com.ixrinor.pro.data.errors.ErrorCode;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public abstract class BaseApi {
    private static final String TAG = "Api";
    /**
     * Connect timeout in milliseconds, applied only to the HttpClient built in httpMulti.
     */
    private int connectTimeout = 3000;
    protected AQuery mAquery;
    protected Context mContext;

    private Transformer mTransformer;

    /**
     * Public and mutable; request reads it on each call to choose between AQuery dispatch and
     * syncRequest.
     */
    public boolean async = true;


    public BaseApi(AQuery aq, Transformer transformer) {
        super();

        this.mAquery = aq;
        this.mContext = aq.getContext();
        // setGZip is static, so this switches gzip on for all AQuery callbacks, not only this
        // instance's.
        AbstractAjaxCallback.setGZip(true);
        mTransformer = transformer;
    }

    public void setConnectTimeout(int ms){
        connectTimeout = ms;
    }

    private <T> void asyncRequest(String url, Class<T> clazz, AjaxCallback<T> cb,  Map<String, Object> param, Object progress) {
        // Without a param map AQuery issues a GET; passing the POST params makes it a POST to the
        // already signed URL.
        if (param == null)
            mAquery.transformer(mTransformer).progress(progress).ajax(url, clazz, cb);
        else
            mAquery.transformer(mTransformer).progress(progress).ajax(url, param, clazz, cb);
    }

    /**
     * Joins entries as key=value separated by &, using each value's string form as is. For
     * example, {a=1, b=x} gives a=1&b=x, in the map's iteration order.
     */
    protected String paramsToQuery(Map<String, Object> params){
        if (params == null){
            return "";
        }

        StringBuilder builder = new StringBuilder();

        // The separator is empty before the first entry and & for every later one.
        String jo = "";
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            builder.append(jo);
            builder.append(entry.getKey()).append("=").append(entry.getValue());
            jo = "&";
        }
        return builder.toString();
    }

    /**
     * Signs the request by default and passes the sign flag through as true.
     */
    protected <T> T request(String url, Map<String, Object> getParam, Map<String, Object> postParam, Class<T> clazz, AjaxCallback<T> cb, Object progress){
        return request(url, getParam, postParam, clazz, cb, progress, true);
    }

    protected <T> T request(String url, Map<String, Object> getParam, Map<String, Object> postParam, Class<T> clazz, AjaxCallback<T> cb){
        return request(url, getParam, postParam, clazz, cb, null);
    }

    public void image(ImageView iv, String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId, Bitmap preset, int round, BitmapAjaxCallback callback) {
        callback.header("User-Agent", Utils.getUserAgent());
        callback.preset(preset);
        callback.round(round);
        mAquery.id(iv).image(url, memCache, fileCache, targetWidth, fallbackId, callback);
    }

    /**
     * Builds the final URL and then dispatches according to async.
     */
    protected <T> T request(String url, Map<String, Object> getParam, Map<String, Object> postParam, Class<T> cls, AjaxCallback<T> cb, Object progress, boolean sign) {

        if (cb != null) {
            cb.header("User-Agent", Utils.getUserAgent());
        }

        // A caller-supplied GET map is modified in place (token, v, sign are added); otherwise a
        // TreeMap is created, which keeps the query keys sorted.
        Map<String, Object> param;
        if (getParam == null) {
            param = new TreeMap<>();
        } else {
            param = getParam;
        }

        // When POST params exist the token goes into them rather than the query, so it falls under
        // the POST signature; unauthorized requests carry no token.
        if (Prefs.isAuthorized(mContext)) {
            if (postParam == null) {
                param.put("token", Prefs.getToken(mContext));
            } else {
                postParam.put("token", Prefs.getToken(mContext));
            }
        }

        // The version is always added to the query params, even when the request is a POST.
        param.put("v", MyApplication.version);

        // The signature covers the POST params when present, otherwise the query params including
        // token and v; sign is added only after computing, so it never signs itself.
        String query = postParam == null ? getSign(url, param, sign) : getSign(url, postParam, sign);
        param.put("sign", query);

        // Reuses query as the URL suffix: "?" followed by every query param, including sign.
        query = "?";
        query += paramsToQuery(param);
        url += query;

        if (async) {
            asyncRequest(url, cls, cb, postParam, progress);
            return null;
        } else {
            return syncRequest(url, cls, cb, postParam);
        }
    }

    /**
     * Maps failures to AjaxStatus codes: -101 for malformed URLs, I/O errors and other checked
     * exceptions, and -103 for runtime exceptions such as transform failures. The callback runs on
     * the calling thread with whatever result was obtained, possibly null.
     */
    protected <T> T syncRequest(String url, Class<T> cls, AjaxCallback<T> cb, Map<String, Object> postParams) {
        AjaxStatus status = new AjaxStatus();
        T result = null;

        try {
            if (postParams == null) {
                result = getRequest(url, cls);
            } else {
                ArrayList<Pair<String, Object>> params = new ArrayList<>();
                for (Map.Entry<String, Object> s : postParams.entrySet()) {
                    params.add(new Pair<String, Object>(s.getKey(), s.getValue()));
                }
                result = socketRequest(url, params,false, cls);
            }
        } catch (MalformedURLException e) {
            status = new AjaxStatus(-101, "Wrong url error");
        } catch (IOException e) {
            status = new AjaxStatus(-101, "Network error");
        } catch (RuntimeException e) {
            status = new AjaxStatus(-103, "Transform exception");
        } catch (Exception e) {
            status = new AjaxStatus(-101, "Unknown error");
        }

        Log.e("FrameUploader", status.getMessage());

        if (cb != null) {
            cb.callback(url, result, status);
        }

        // The callback above has already received null. Only the return value is replaced with a
        // new instance of cls, and an ErrorContainer additionally gets an error of its declared
        // class set to UNKNOWN_ERROR. If reflection fails, null is returned.
        if (result == null) {
            try {
                result = cls.newInstance();
                if (result instanceof ErrorContainer){
                    Class<?> c = ((ErrorContainer) result).getErrorClass();
                    BaseError error = (BaseError) c.newInstance();
                    error.setCode(ErrorCode.UNKNOWN_ERROR);
                    ((ErrorContainer) result).setError(error);
                }

            } catch (Exception ignored) {
            }

        }

        return result;
    }

    protected <T> T getRequest(String url, Class<T> clazz) throws Exception{
        MyHttpClient httpClient = new MyHttpClient(url, false);
        AjaxStatus status = new AjaxStatus();
        // The raw response bytes are handed to the transformer, which decodes them as UTF-8 into
        // clazz.
        byte[] data = httpClient.get();
        return mTransformer.transform(url, clazz, "UTF-8", data, status);
    }

    /**
     * When clazz is null the POST is still sent, but nothing is transformed and null is returned.
     */
    protected <T> T socketRequest(String url, ArrayList<Pair<String, Object>> params, boolean gzip, Class<T> clazz) throws Exception {
        AjaxStatus status = new AjaxStatus();
        byte[] data = httpMulti(url,  params,  status);
        T result = null;
        if (clazz != null) {
            result = mTransformer.transform(url, clazz, "UTF-8", data, status);
        }
        return result;
    }


    /*
     * Http post
     */
    private byte[] httpMulti(String urlString,  ArrayList<Pair<String, Object>> params, AjaxStatus status) throws IOException {
        HttpPost httpPost = new HttpPost(urlString);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        httpPost.addHeader("User-Agent", Utils.getUserAgent());
        httpPost.addHeader("Accept-Language", Utils.getLanguageCode());

        for (Pair<String, Object> s : params){
            writeObject(builder, s.first, s.second);
        }

        httpPost.setEntity(builder.build());

        // A new client is built for each call with the configured connect timeout; the response
        // and the client are each closed in their own finally blocks.
        CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).build())
                .build();

        byte[] result;
        try {
            CloseableHttpResponse response = httpClient.execute(httpPost);
            try {
                ByteArrayOutputStream osm = new ByteArrayOutputStream();
                response.getEntity().writeTo(osm);
                result = osm.toByteArray();
            } catch (Exception e) {
                Log.e("multipart", "Error " + e.getMessage());
                result = null;
            } finally {
                response.close();
            }
        } finally {
            httpClient.close();
        }

        return result;
    }

    /**
     * Null values add no part at all. A File becomes a file part; a byte array becomes a binary
     * part that uses the field name as its file name; a Frame sends its bytes named by its
     * timestamp; anything else becomes a UTF-8 text field built with toString.
     */
    private static void writeObject(MultipartEntityBuilder builder, String name, Object data) throws IOException {
        if (data == null) {
            return;
        }
        if (data instanceof File) {
            File f = (File) data;
            writeData(builder, name, f.getName(), f);
        } else if (data instanceof byte[]) {
            writeData(builder, name, name, (byte[]) data);
        } else if (data instanceof Frame){
            Frame frame  = (Frame) data;
            writeData(builder, name, String.valueOf(frame.getTimestamp()), frame.getBytes());
        } else {
            writeField(builder, name, data.toString());
        }
    }

    private static void writeData(MultipartEntityBuilder builder, String name, String fileName , File file) {
        // FileBody built from the File alone takes its file name from the file, so the fileName
        // argument does not reach the part.
        builder.addPart(name, new FileBody(file));
    }
    private static void writeData(MultipartEntityBuilder builder, String name, String fileName , byte[] data) {
        builder.addPart(name, new ByteArrayBody(data, fileName));
    }
    private static void writeField(MultipartEntityBuilder builder, String name, String data) throws IOException {
        builder.addPart(name, new StringBody(data, ContentType.create("text/plain", Consts.UTF_8)));
    }

    /**
     * Subclasses supply the signature string; request passes its sign flag as addUserId.
     */
    protected abstract String getSign(String url, ArrayList<Pair<String, Object>> values, boolean addUserId);
    protected abstract String getSign(String url, Map<String, Object> values, boolean addUserId);

    /**
     * Holds a file name together with a byte array as a pair of package-visible fields.
     */
    public class ByteArrayContainer {
        String fileName;
        byte[] bytes;
        public ByteArrayContainer(String fileName, byte[] bytes){
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

}
