/*
 * Wraps xUtils HttpUtils so that every request goes to the server base path, carries the stored
 * JSESSIONID cookie, and saves any new session id the server returns. A successful response is
 * parsed as JSON. "noSession" starts a silent re-login with the stored phone number and password,
 * which then re-sends the original request. "serverError" shows an error dialog, and anything else
 * goes to the caller's callback. Only the most recent send on an instance gets its callbacks
 * delivered.
 */
package com.fenravia.echengma.utils;

import android.content.Context;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.fenravia.echengma.domain.User2;
import com.fenravia.echengma.global.GlobalConstants;

import org.apache.http.Header;

public class MyHttpUtils {

    //封装一种独特的HTTPUtil类
    private HttpUtils mHttpUtils = null;
    public static final HttpRequest.HttpMethod GET = HttpRequest.HttpMethod.GET;
    public static final HttpRequest.HttpMethod POST = HttpRequest.HttpMethod.POST;
    private Gson gson;


    /**
     * One HttpUtils and one Gson per instance. The latest-request tracking in lastParams is also
     * per instance, so callers sharing an instance also share which request counts as latest.
     */
    public MyHttpUtils() {
        //最后周转者mHttpUtils,可以用他来进行各种具体的操作
        mHttpUtils = new HttpUtils();
        gson = new Gson();
    }

    /**
     * 最近一次请求的参数,用来丢弃已被新请求覆盖的旧请求的回调
     */
    private RequestParams lastParams;

    /**
     * 线路: send--->一直向下到底,
     * ---》然后onSuccess--》setSessionId判断是否要存参数-
     * --》最后回到---》判断newSession?---》重新getNewSession重新登录获取session--》send--》底部
     */
    public <T> HttpHandler<T> send(final Context ctx, final HttpRequest.HttpMethod method,
                                   final String url, RequestParams params, final RequestCallBack<T> callBack) {
        //第一步-还原服务端的路劲
        final String server = GlobalConstants.SERVER_URL_SD + url;
        //第二步，设置标准的发送请求的数据格式
        if (params == null) {
            // A fresh RequestParams is needed so that the cookie header has somewhere to go.
            params = new RequestParams();
        }
        //第三步，上传cookie在服务端进行判断
        if (CacheUtils.getJSESSIONID(ctx) != null) params.setHeader("Cookie", "JSESSIONID=" + CacheUtils.getJSESSIONID(ctx));

        //第四步，进行http连接--->根据http连接中的onSuccess和onFailure来处理自己的事情
        mHttpUtils.configCurrentHttpCacheExpiry(0);
        // Cache expiry 0 and retry count 0 make each send hit the network once. The only automatic
        // retry is the noSession re-login.
        mHttpUtils.configRequestRetryCount(0);
        final RequestParams p = params;
        // Compared by identity in the callbacks. A later send overwrites this value, so an earlier
        // request's result is dropped, although its session cookie is still saved.
        lastParams = p;

        return mHttpUtils.send(method, server, p,
                new RequestCallBack<T>() {
                    //---------------------用p变量对本次请求的参数进行缓存,当lastParams和p
                    //---------------------不同的时候就表示新的请求出现覆盖了当前的旧的请求
                    @Override
                    public void onSuccess(ResponseInfo<T> responseInfo) {
                        //第五步：每次连接的时候就自动把sessionId存起来
                        setSessionID(ctx, responseInfo);
                        if (p == lastParams) {
                            // The result is cast to String, so callers must use
                            // RequestCallBack<String>.
                            JsonData jsonData = gson.fromJson((String) responseInfo.result, JsonData.class);
                            //如果出现noSession则重新登录获取session
                            if (jsonData.msg != null && jsonData.msg.equals("noSession")) {
                                //重新执行send,使用新的session新的cookie
                                getNewSession(ctx, method, url, p, callBack);
                            } else if (jsonData.msg != null && jsonData.msg.equals("serverError")) {
                                // The caller's callback is not invoked in this case, and only the
                                // dialog is shown.
                                new SweetAlertDialog(ctx, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("错误")
                                        .setContentText("我们遗憾地告诉你,由于某种缘由,导致你本次操作失败,如果可以请将信息提供给我们")
                                        .show();
                            } else {
                                callBack.onSuccess(responseInfo);
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        error.printStackTrace();
                        Toast.makeText(ctx, error.getMessage(), Toast.LENGTH_SHORT).show();
                        // The toast appears even for an outdated request, but only the latest
                        // request reaches callBack.
                        if (p == lastParams) callBack.onFailure(error, msg);
                    }
                });
    }

    /**
     * 当cookie或者session发生变化的时候,服务端返回noSession,send就调用此函数
     */
    public <T> void getNewSession(final Context context, final HttpRequest.HttpMethod method,
                                  final String url, final RequestParams params, final RequestCallBack<T> requestCallBack) {
        //使用本地保存的用户数据重新登录

        User2 user = User2Utils.account(context);
        // With no stored account, the original callback is never called.
        if (user == null) {
            Toast.makeText(context, "尚未登录", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams sessionParams = new RequestParams();
            sessionParams.addBodyParameter("telphone", user.getTelphone());
            sessionParams.addBodyParameter("password", user.getPassword());
            // The login itself goes through send, so it becomes lastParams and its own reply could
            // trigger another noSession re-login. On success the original params object is sent
            // again and becomes lastParams once more.
            send(context, POST, "user2_login.action", sessionParams, new RequestCallBack<T>() {
                @Override
                public void onSuccess(ResponseInfo<T> responseInfo) {
                    JsonData jsonData = gson.fromJson((String) responseInfo.result, JsonData.class);
                    //重新获取session成功了,与服务端连接成功，继续执行send，设置cookie数据，从后台获取数据
                    if (jsonData.newSessionOK != null && jsonData.newSessionOK.equals("newSessionOK")) {
                        //重新执行send,使用新的session新的cookie
                        send(context, method, url, params, requestCallBack);
                    } else {
                        //重新登录被拒绝(如密码已在别处重置),交给原请求的onFailure
                        Toast.makeText(context, jsonData.msg, Toast.LENGTH_SHORT).show();
                        // A rejected re-login reaches the original caller as onFailure with status
                        // 0 and the server's msg.
                        requestCallBack.onFailure(new HttpException(0, jsonData.msg), jsonData.msg);
                    }
                }
                @Override
                public void onFailure(HttpException error, String msg) {
                    requestCallBack.onFailure(error, msg);
                }
            });
        }
    }

    //把服务端返回的JSESSIONID存储到本地
    private <T> void setSessionID(Context ctx, ResponseInfo<T> responseInfo) {
        // Header lookup is case-insensitive, and the exact name check that follows keeps only
        // headers spelled "Set-Cookie". For example, "JSESSIONID=ABC12; Path=/" gives "ABC12".
        Header[] sessionId_cookie = responseInfo.getHeaders("set-cookie");  //存放SESSIONID
        for (int i = 0; i < sessionId_cookie.length; i++) {
            if (sessionId_cookie[i].getName().equals("Set-Cookie")) {      //是SESSIONID那一行
                String tempSessionId = sessionId_cookie[i].getValue().replace("JSESSIONID=", "");
                tempSessionId = tempSessionId.substring(0, tempSessionId.indexOf(";"));
                if (CacheUtils.getJSESSIONID(ctx)==null || !tempSessionId.equals(CacheUtils.getJSESSIONID(ctx))) {
                    CacheUtils.setJSESSIONID(tempSessionId,ctx);
                }
                // Only the first matching header is used. The id is stored only when it differs
                // from the cached one.
                break;
            }
        }
    }

    /**
     * Gson fills these fields from matching JSON keys and leaves missing keys null, which is why
     * the callers check for null first.
     */
    static class JsonData {
        public String msg;
        public String noSession;
        public String newSessionOK;
    }

}
