/*
 * Keeps the logged-in user in SharedPreferences through PrefUtils and in a static cache, and
 * answers privilege questions from that user. saveAccount stores the fields, then registers JPush
 * tags built from the privileges and the phone number as the alias. account() lazily rebuilds the
 * cached user from preferences, and deleteAccount clears both the JPush registration and the
 * stored fields.
 */
package com.fenravia.echengma.utils;

import android.app.Activity;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.fenravia.echengma.domain.User2;

import java.util.LinkedHashSet;

public class User2Utils {
    /**
     * A process-wide cache that account() fills and deleteAccount clears. saveAccount writes only
     * to preferences, not here.
     */
    public static User2 user;
    //获取，记住，或者清除用户信息

    /**
     * 登录成功后，缓存用户信息,然后获取登录用户的推送消息
     */
    public static void saveAccount(Context ctx, User2 user) {
        PrefUtils.setString(ctx, "uId", user.getId() + "");
        PrefUtils.setString(ctx, "uPassword", user.getPassword());
        PrefUtils.setString(ctx, "privilege", user.getPrivilege());
        PrefUtils.setString(ctx, "telphone", user.getTelphone());
        PrefUtils.setString(ctx, "tempAddress", user.getTempAddress());
        // ctx must be an Activity, or this cast fails.
        JPushTagAlias mJPushTagAlias = new JPushTagAlias((Activity)ctx);
        mJPushTagAlias.setTag(getTagsString(ctx));
        mJPushTagAlias.setAlias(user.getTelphone());


    }
    //根据获得的用户参数,来设置推送标签
    private static String getTagsString(Context ctx){
        String str_tags="";
        if(isPostMan(ctx)){
            str_tags+="isPostman";
        }
        if(isPostManAdmin(ctx)){
            str_tags+=",isPostmanAdmin";
        }
        if(isExpressman(ctx)){
            str_tags+=",isExpressman";
        }
        if(isExpressmanAdmin(ctx)){
            str_tags+=",isExpressmanAdmin";
        }
        if(isCardAdmin(ctx)){
            str_tags+=",isCardAdmin";
        }
        if(str_tags.indexOf(",")==0){
            str_tags=str_tags.substring(1,str_tags.length());
        }
        return str_tags;
    }

    /**
     * 返回值可能为空,程序必须判断
     */
    public static User2 account(Context ctx) {
        // Preferences are read only while the cache is null. Once a user is built, later changes
        // to preferences are not seen until deleteAccount.
        if (user == null) {
            String uId = PrefUtils.getString(ctx, "uId", null);
            String uPassword = PrefUtils.getString(ctx, "uPassword", null);
            String telphone = PrefUtils.getString(ctx, "telphone", null);
            String tempAddress = PrefUtils.getString(ctx, "tempAddress", null);
            String privilege = PrefUtils.getString(ctx, "privilege", null);
            if (uId != null && !uId.equals("")) {
                user = new User2();
                // The stored id must parse as a long.
                user.setId(Long.parseLong(uId));
                user.setTelphone(telphone);
                user.setPassword(uPassword);
                user.setPrivilege(privilege);
                user.setTempAddress(tempAddress);
            }
        }
        return user;
    }


    public static boolean deleteAccount(Context ctx) {
        // JPush is cleared even when no user is cached.
        JPushInterface.setAliasAndTags(ctx, "", new LinkedHashSet<String>());
        boolean flag = false;
        // Preferences are removed only if the user was cached, so calling this before account()
        // leaves them and returns false.
        if (user != null) {
            flag = true;
            PrefUtils.remove(ctx, "uId");
            PrefUtils.remove(ctx, "uPassword");
            PrefUtils.remove(ctx, "telphone");
            PrefUtils.remove(ctx, "privilege");
            PrefUtils.remove(ctx, "tempAddress");
            user = null;
        }
        return flag;
    }

    public static boolean isAdmin(Context ctx) {
        // A substring test on the privilege string, which may hold several privileges joined by
        // commas.
        return account(ctx) == null ? false : (account(ctx).getPrivilege().contains(User2.user2PrivilegeAdmin));
    }

    public static boolean isPostManAdmin(Context ctx) {
        return account(ctx) == null ? false :
                (account(ctx).getPrivilege().contains(User2.user2PrivilegePostAdmin) || isAdmin(ctx));
    }

    public static boolean isPostMan(Context ctx) {
        return account(ctx) == null ? false :
                (account(ctx).getPrivilege().contains(User2.user2PrivilegePost) || isAdmin(ctx));
    }

    public static boolean isExpressmanAdmin(Context ctx) {
        return account(ctx) == null ? false :
                (account(ctx).getPrivilege().contains(User2.user2PrivilegeExpressmanAdmin) || isAdmin(ctx));
    }

    public static boolean isExpressman(Context ctx) {
        return account(ctx) == null ? false :
                (account(ctx).getPrivilege().contains(User2.user2PrivilegeExpressman) || isAdmin(ctx));
    }

    public static boolean isCardAdmin(Context ctx) {
        return account(ctx) == null ? false :
                (account(ctx).getPrivilege().contains(User2.user2PrivilegeCardOrderAdmin) || isAdmin(ctx));
    }

    public static boolean isNormalUser(Context ctx) {
        return account(ctx) == null ? false :
                (account(ctx).getPrivilege().contains(User2.user2PrivilegeNormal) || isAdmin(ctx));
    }

    public static boolean isNotOnlyNormal(Context ctx) {
        // A comma means the user holds more than one privilege.
        return account(ctx) == null ? false :
                account(ctx).getPrivilege().contains(",");
    }
}
