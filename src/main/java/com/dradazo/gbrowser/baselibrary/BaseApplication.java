/*
 * Application subclass whose onCreate first calls ARouter.init, which must run before the five
 * build-and-navigate calls that start the share, link, push, verify and union service providers,
 * and then initializes ToastUtils with this context.
 */
package com.dradazo.gbrowser.baselibrary;

import android.app.Application;

import com.alibaba.android.arouter.launcher.ARouter;
import com.hjq.toast.ToastUtils;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initRouter();
        initToast();
    }

    private void initToast() {
        ToastUtils.init(this);
    }

    private void initRouter() {
        //初始化路由
        ARouter.init(this);
        //初始化分享平台
        ARouter.getInstance().build("/share/service").navigation();
        //初始化link
        ARouter.getInstance().build("/link/service").navigation();
        //初始化push
        ARouter.getInstance().build("/push/service").navigation();
        //初始化实名认证
        ARouter.getInstance().build("/verify/service").navigation();
        //初始化银联
        ARouter.getInstance().build("/union/service").navigation();
    }

}
