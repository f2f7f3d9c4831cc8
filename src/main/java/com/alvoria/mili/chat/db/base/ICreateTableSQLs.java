/*
 * Declares one method that supplies the SQL statements that create tables.
 */
package com.alvoria.mili.chat.db.base;

public interface ICreateTableSQLs {

    String[] getSQLs();
}
