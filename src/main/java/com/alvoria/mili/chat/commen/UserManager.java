/*
 * Keeps the logged-in User in a static field. It is null until setLoginedUser is called and is
 * shared by the whole process.
 */
package com.alvoria.mili.chat.commen;

import com.alvoria.mili.chat.item.User;

/**
 * 用户管理类，存放一些关于用户的静态变量和方法
 *
 */
public class UserManager {

    private static User sLoginedUser;
    
   public static User getLoginedUser() {
        return sLoginedUser;
    }

    public static void setLoginedUser(User loginedUser) {
        sLoginedUser = loginedUser;
    }

    
}
