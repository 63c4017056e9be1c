/*
 * Holds one column name with its value. When the value is read, a java.util.Date or java.sql.Date
 * becomes text in yyyy-MM-dd HH:mm:ss form through one shared formatter. Every other value, null
 * included, comes back unchanged.
 */
package cn.com.welvinor.vvtracker.db.mapping;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 列-值
 */
public final class ColumnValue {

    /**
     * 时间格式化器
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 列名
     */
    private String name;
    /**
     * 值
     */
    private Object value;

    /**
     * 构造函数
     * @param name
     * @param value
     */
    public ColumnValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * 默认构造函数
     */
    public ColumnValue() {

    }

    /**
     * 获取列名
     * @return
     */
    public final String getName() {
        return name;
    }

    /**
     * 获取值,NULL值返回NULL
     * @return
     */
    public final Object getValue() {
        //如果是时间类型，需要做转换
        if (value instanceof Date || value instanceof java.sql.Date) {
            // java.sql.Date extends java.util.Date, so the first test alone already matches both
            // kinds and the result is always a String here.
            return dateFormat.format(value);
        }
        //原样输出
        return this.value;
    }

}
