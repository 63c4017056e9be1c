/*
 * Binds one Java field to a database column and reads or writes that field on a given object by
 * reflection. Callers fill in the name, column, type, field, getter and setter through the setters
 * before use. setValue converts the incoming value's text into the declared type (String, numbers,
 * dates, booleans) and passes it to the setter. When no setter is set or the value is null, it
 * writes the field directly instead. getValue calls the getter and yields null on any reflective
 * failure, and dates are parsed with a shared yyyy-MM-dd HH:mm:ss formatter.
 */
package cn.com.welvinor.vvtracker.db.mapping;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字段映射
 */
public class FieldMapper {

    /**
     * 时间格式化器
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 字段名称
     */
    private String name;
    /**
     * 字段的数据库列名
     */
    private String column;
    /**
     * 字段类型
     */
    private Class<?> type;

    /**
     * 字段
     */
    private Field field;
    /**
     * GET方法
     */
    private Method getter;
    /**
     * SET方法
     */
    private Method setter;

    /**
     * 设置字段值
     * @param obj
     * @param value
     */
    public final void setValue(Object obj,Object value){
        //没有SETTER或值为NULL时，直接设置字段
        if(setter == null || value == null){
            try {
                // setAccessible lets private fields be written. If the field is primitive and
                // value is null, Field.set throws and the catch leaves the field unchanged; a null
                // field also ends up in the catch.
                field.setAccessible(true);
                field.set(obj,value);
            } catch (Exception e) {
                //不设置
            }
            return;
        }

        try {
            //String类型
            if(this.type == String.class){
                // Conversion goes through toString, so an Integer 5 is stored as "5".
                this.setter.invoke(obj,value.toString());
                return;
            }
            //int类型
            if(this.type == int.class || this.type == Integer.class){
                // Parsing uses the value's text, so a Long 42 and a String "42" both give 42.
                // "4.2" or a number past the int range throws NumberFormatException, which the
                // outer catch prints, and the setter is not called.
                this.setter.invoke(obj,value == null ? 0 : Integer.parseInt(value.toString()));
                return;
            }
            //float类型
            if(this.type == float.class || this.type == Float.class){
                this.setter.invoke(obj,value == null ? 0f : Float.parseFloat(value.toString()));
                return;
            }
            //double类型
            if(this.type == double.class || this.type == Double.class){
                this.setter.invoke(obj,value == null ? 0.0 : Double.parseDouble(value.toString()));
                return;
            }
            //long类型
            if(this.type == long.class || this.type == Long.class){
                this.setter.invoke(obj,value == null ? 0L : Long.parseLong(value.toString()));
                return;
            }
            //时间类型
            if(this.type == Date.class || this.type == java.sql.Date.class){
                // Text that does not match the pattern makes parseDate return null, so the setter
                // receives null. For a java.sql.Date field, the parsed java.util.Date is rewrapped
                // with the same millisecond time so the setter gets the class it declares.
                Date date = value == null ? null : parseDate(value.toString());
                if(date != null && this.type == java.sql.Date.class){
                    date = new java.sql.Date(date.getTime());
                }
                this.setter.invoke(obj,date);
                return;
            }
            //布尔类型
            if(this.type == boolean.class || this.type == Boolean.class){
                // A Boolean value is used as is; otherwise only the exact text "1" maps to true,
                // and "true", "0" and anything else map to false.
                this.setter.invoke(obj,value == null ? false : (value instanceof Boolean ? (Boolean)value : "1".equals(value.toString())));
                return;
            }
            //直接SET
            this.setter.invoke(obj,value);
        } catch (Exception e) {
            // Any parse or invoke failure is only printed; the object keeps its earlier field
            // value.
            e.printStackTrace();
        }
    }

    /**
     * 获取字段值
     * @param obj
     * @return
     */
    public final <T> T getValue(Object obj){
        // Reading needs a getter; having only the field set is not enough, and the result is null.
        if(obj == null || getter == null){
            return null;
        }
        try {
            // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller,
            // not inside this method.
            return (T)getter.invoke(obj);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据字符串格式化日期
     * @param val
     * @return
     */
    private static Date parseDate(String val){
        if(val != null){
            try {
                // SimpleDateFormat.parse reads from the start of the text and may stop before its
                // end, so trailing characters after the seconds are ignored. Text it cannot read
                // returns null after the trace is printed.
                return dateFormat.parse(val);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * 初始化当前类
     */
    public static void init(){

    }

    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }

    public final String getColumn() {
        return column;
    }
    public final void setColumn(String column) {
        this.column = column;
    }

    public final Class<?> getType() {
        return type;
    }
    public final void setType(Class<?> type) {
        this.type = type;
    }

    public final void setGetter(Method getter) {
        this.getter = getter;
    }

    public final void setSetter(Method setter) {
        this.setter = setter;
    }
    public final void setField(Field field) {
        this.field = field;
    }
}
