/*
 * Static helpers that callers use on their own: value rendering and conversion via reflection,
 * emptiness checks, list and key-value map building, a thread pool that blocks submitters when
 * full, ${name} template filling and key extraction, projecting objects or pages into maps,
 * running an external command and reading the OS name. The only shared state is the logger and the
 * default template pattern. convertArray sends each element through convert. The template methods
 * all cut each match's key by dropping its first two characters and its last one.
 */
package com.norletra.util;

import com.norletra.common.Response;
import com.norletra.vo.BasicWrap;
import com.norletra.vo.ConsoleSimulator;
import com.norletra.vo.KeyValue;
import com.norletra.vo.ObjectCallback;
import com.norletra.vo.Page;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Util {

    /**
     * Used only by the map-based fillTemplateMessage, to warn about placeholders that have no
     * value.
     */
    private static Log logger = LogFactory.getLog(Util.class);

    /**
     * Matches ${...} with zero or more word characters inside, such as ${userName} or ${}; key
     * extraction depends on this two-character prefix and one-character suffix.
     */
    private static final String MAP_DEFAULT_PARAMS_REG = "\\$\\{\\w*\\}";

    /**
     * 重写toString
     * @param object
     * @return
     */
    public static String toString(Object object) {
        StringBuilder sb = new StringBuilder();
        if (object == null) {
            return sb.toString();
        }
        Class<?> clazz = object.getClass();
        // Wrapper types and String print through their own toString; every other object is
        // rendered from the field map that ReflectUtil builds.
        if (clazz == int.class || clazz == Integer.class || clazz == long.class || clazz == Long.class || clazz == short.class || clazz == Short.class
                || clazz == double.class || clazz == Double.class || clazz == float.class || clazz == Float.class || clazz == byte.class || clazz == Byte.class
                || clazz == char.class || clazz == Character.class || clazz == boolean.class || clazz == Boolean.class || clazz == String.class) {
            sb.append(object.toString());
        } else {
            Map<String, Object> map = ReflectUtil.object2Map(object);
            // An object whose reflected map is null or empty renders as an empty string, the same
            // as null input.
            if (map == null || map.isEmpty()) {
                return sb.toString();
            }
            // For a class Foo whose map holds a=1 and b=x, the output is {Foo[a=1,b=x]}; entry
            // order follows the map ReflectUtil returns.
            sb.append("{").append(object.getClass().getSimpleName()).append("[");
            int i = 0;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // The post-increment test puts a comma before every entry except the first.
                if (i++ > 0) {
                    sb.append(",");
                }
                sb.append(entry.getKey()).append("=").append(entry.getValue());
            }
            sb.append("]").append("}");
        }
        return sb.toString();
    }

    /**
     * 强制类型转换，可用于数据库字段映射java引用程序字段时的字段类型转换
     * @param value
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T> T convert(Object value, Class<T> clazz) {
        if (value == null) {
            return null;
        }
        // A value already compatible with the target is returned unchanged, so String to String or
        // Integer to Number needs no conversion.
        if (clazz.isAssignableFrom(value.getClass())) {
            return (T) value;
        }
        if (clazz == int.class || clazz == Integer.class || clazz == long.class || clazz == Long.class || clazz == short.class || clazz == Short.class
                || clazz == double.class || clazz == Double.class || clazz == float.class || clazz == Float.class || clazz == byte.class || clazz == Byte.class
                || clazz == boolean.class || clazz == Boolean.class || clazz == String.class) {
            // The target is built from the value's text through the wrapper's String constructor.
            // For String itself, primitiveToWrapper returns String. Character is not in this list,
            // so char targets fall through to the exception at the end.
            try {
                // 基本类型用其包装类的构造；Double(如excel的数字5.0)转数字时按5取
                Constructor<?> constructor = ClassUtils.primitiveToWrapper(clazz).getDeclaredConstructor(String.class);
                String text = value instanceof Double && clazz != String.class ? StringUtil.autoNumber((Double) value) : value.toString();
                return (T) constructor.newInstance(text);
            } catch (Exception e) {
                // Text the wrapper cannot parse, such as "abc" into Integer, prints the stack
                // trace and returns null instead of throwing.
                e.printStackTrace();
                return null;
            }
        } else if (clazz == Date.class && value.getClass() == Long.class) {
            // Only a Long source is taken as epoch milliseconds; any other source value for a Date
            // target reaches the final exception.
            Date date = new Date();
            date.setTime(Long.parseLong(value.toString()));
            return (T) date;
        } else if (clazz == BigDecimal.class) {
            // Parsing toString means a Double 0.1 becomes exactly 0.1 rather than its binary
            // expansion; non-numeric text throws NumberFormatException.
            return (T) new BigDecimal(value.toString());
        } else if (Enum.class.isAssignableFrom(clazz)) {
            // Constants are matched by toString against value.toString(), not by name(); when
            // nothing matches, the result is null.
            T[] enums = clazz.getEnumConstants();
            if (isArrayNotEmpty(enums)) {
                for (T t : enums) {
                    if (t.toString().equals(value.toString())) {
                        return t;
                    }
                }
            }
            return null;
        } else {
            throw new RuntimeException("类型转换失败：" + value.getClass() + " -> " + clazz);
        }
    }

    /**
     * 强制类型转换数组
     * @param array
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T> T[] convertArray(Object[] array, Class<T> clazz) {
        // A null or empty input gives null, not an empty array. Array.newInstance makes the
        // runtime type clazz[], and each element goes through convert, so one element can throw or
        // leave a null slot.
        if (isArrayNotEmpty(array)) {
            Object object = Array.newInstance(clazz, array.length);
            for (int i = 0; i < array.length; i++) {
                Array.set(object, i, convert(array[i], clazz));
            }
            return (T[]) object;
        }
        return null;
    }

    public static boolean isMapNotEmpty(Map<?, ?> map){
        return map != null && map.size()>0;
    }

    public static boolean isCollectionNotEmpty(Collection<?> collection){
        return collection != null && collection.size()>0;
    }

    public static boolean isArrayNotEmpty(Object[] arr){
        return arr != null && arr.length>0;
    }

    /**
     * Copies the first list, or starts empty if it is null, then appends each later non-null list
     * and keeps duplicates: [1,2] and [2,3] give [1,2,2,3]. With no arguments it returns null, and
     * the argument lists themselves are not modified.
     */
    public static List listUnion(List... list){
        List result = null;
        if(Util.isArrayNotEmpty(list)){
            for (int i = 0; i < list.length; i++) {
                if (i == 0) {
                    if (list[i] == null) {
                        result = new ArrayList();
                    } else {
                        result = new ArrayList(list[i]);
                    }
                } else if (list[i] != null) {
                    result.addAll(list[i]);
                }
            }
        }
        return result;
    }
    /**
     * 将Key-Value对转成map
     * @param kvs
     * @return
     */
    public static Map<String, Object> getSimpleMap(KeyValue... kvs) {
        return getSimpleMap(false, kvs);
    }

    /**
     * 将Key-Value对转成map
     * @param order 是否有序
     * @param kvs
     * @return
     */
    public static Map<String, Object> getSimpleMap(boolean order, KeyValue... kvs) {
        Map<String, Object> map;
        if (order) {
            map = new LinkedHashMap<>();
        } else {
            map = new HashMap<>();
        }
        if (Util.isArrayNotEmpty(kvs)) {
            for (KeyValue kv : kvs) {
                map.put(kv.getKey() + "", kv.getValue());
            }
        }
        return map;
    }

    /**
     * 获取有效的值，小于min则取min值，大于max则取max值，数值介于min和max之间则直接返回
     * @param num   待判断数值
     * @param min
     * @param max
     * @return
     */
    public static Number getValidNum(Number num, Number min, Number max) {
        if (num.doubleValue() < min.doubleValue()) {
            return min;
        } else if (num.doubleValue() > max.doubleValue()) {
            return max;
        }else{
            return num;
        }
    }

    /**
     * 阻塞线程池，当线程池队列耗尽时会一直阻塞相应的线程，直到线程池队列空闲才会继续向线程池加任务
     * @param poolSize          线程池大小
     * @param queueCapacity     线程池队列容量
     * @return
     */
    public static ThreadPoolExecutor getBlockingThreadPool(int poolSize, int queueCapacity) {
        // Core and maximum size are both poolSize, so the 5-second keep-alive only matters if core
        // threads are later allowed to time out.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(poolSize, poolSize, 5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(queueCapacity), Executors.defaultThreadFactory(), (r, executor) -> {
            // When the bounded queue is full, the handler calls put, which blocks the submitter
            // until a slot frees. With poolSize 2 and capacity 3, two tasks run, three wait, and
            // the sixth submission blocks. After shutdown, a rejected task is dropped silently.
            if (!executor.isShutdown()) {
                try {
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    // An interrupt during the wait restores the thread's flag and reaches the
                    // caller of execute as RejectedExecutionException.
                    Thread.currentThread().interrupt();
                    throw new RejectedExecutionException(e);
                }
            }
        });
        return threadPool;
    }

    /**
     * 填充模板针对默认的参数标识
     * @param templateMessage
     * @param params
     * @return
     */
    public static String fillTemplateMessage(String templateMessage, Map<String, Object> params) {
        return fillTemplateMessage(templateMessage, MAP_DEFAULT_PARAMS_REG, params);
    }

    /**
     * 填充模板
     * @param templateMessage   模板信息
     * @param regex             分隔正则
     * @param params            待填参数
     * @return
     */
    public static String fillTemplateMessage(String templateMessage, String regex, Map<String, Object> params) {
        // A blank template yields null. With no params the template is returned untouched,
        // placeholders included.
        if(StringUtils.isBlank(templateMessage)){
            return null;
        }
        if (params == null || params.isEmpty()) {
            return templateMessage;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(templateMessage);
        matcher.reset();
        StringBuffer sb = new StringBuffer();
        String param;
        while (matcher.find()) {
            param = matcher.group();
            String key = param.substring(2, param.length() - 1);
            Object value = params.get(key);
            // A missing key is logged and replaced with an empty string: "Hi ${a}${b}" with only
            // a=Tom gives "Hi Tom".
            if (value == null) {
                logger.warn("找不到参数[" + key + "]对应的值，请检查参数列表：" + params);
            }
            // quoteReplacement keeps $ and backslashes in values literal instead of letting them
            // be read as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        // Copies any text after the last placeholder.
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static List<String> getTemplateMessageMapKeys(String templateMessage) {
        return getTemplateMessageKeys(templateMessage, MAP_DEFAULT_PARAMS_REG);
    }

    /**
     * Returns keys in order of appearance with duplicates kept; a blank template gives an empty
     * list, not null.
     */
    public static List<String> getTemplateMessageKeys(String templateMessage, String regex) {
        List<String> list = new ArrayList<>();
        if(StringUtils.isBlank(templateMessage)){
            return list;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(templateMessage);
        String param;
        while (matcher.find()) {
            param = matcher.group();
            list.add(param.substring(2, param.length() - 1));
        }
        return list;
    }

    /**
     * Substitutes like the map variant, but asks the callback for each occurrence's key. There is
     * no shortcut for missing parameters and no logging of null values, which become empty
     * strings.
     */
    public static String fillTemplateMessage(String templateMessage, String regex, ObjectCallback objectCallback) {
        if(StringUtils.isBlank(templateMessage)){
            return null;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(templateMessage);
        matcher.reset();
        StringBuffer sb = new StringBuffer();
        String param;
        while (matcher.find()) {
            param = matcher.group();
            String key = param.substring(2, param.length() - 1);
            Object value = objectCallback.objectCallback(key);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Replaces the page's list in place and returns the same page; an empty or null list becomes
     * null.
     */
    public static Page getObjectPageList2Map(Page page,String... items){
        page.setList(getObjectList2Map(page.getList(),items));
        return page;
    }

    /**
     * Null or empty input returns null; null elements become null entries.
     */
    public static List<Map<String, Object>> getObjectList2Map(List<?> list,String... items){
        if(Util.isCollectionNotEmpty(list)){
            List<Map<String, Object>> result = new ArrayList<>();
            for(Object o : list){
                result.add(getObject2Map(o,items));
            }
            return result;
        }
        return null;
    }

    /**
     * Keeps only the named properties, each read through ReflectUtil.getObjectProperty. With no
     * items the map is empty, and it is a HashMap, so item order is not kept.
     */
    public static Map<String, Object> getObject2Map(Object o,String... items){
        if(o != null){
            Map<String, Object> map = new HashMap();
            for (String item : items) {
                map.put(item,ReflectUtil.getObjectProperty(o,item));
            }
            return map;
        }
        return null;
    }

    /**
     * Changes the given page in place, as getObjectPageList2Map does.
     */
    public static Page deleteObjectPageList2Map(Page page,String... items){
        page.setList(deleteObjectList2Map(page.getList(),items));
        return page;
    }

    public static List<Map<String, Object>> deleteObjectList2Map(List<?> list,String... items){
        if(Util.isCollectionNotEmpty(list)){
            List<Map<String, Object>> result = new ArrayList<>();
            for(Object o : list){
                result.add(deleteObject2Map(o,items));
            }
            return result;
        }
        return null;
    }

    public static Map<String, Object> deleteObject2Map(Object o,String... items){
        if(o != null){
            // A Map input is edited in place and returned, so the caller's own map loses the
            // listed keys.
            if(o instanceof Map){
                Map map = (Map) o;
                if(Util.isArrayNotEmpty(items)){
                    for (String item : items) {
                        map.remove(item);
                    }
                }
                return map;
            }else{
                Map<String, Object> map = ReflectUtil.object2Map(o);
                if(map != null && map.size()>0){
                    // The reflected map is copied before keys are removed. When there are no items
                    // or the reflected map is empty, that map is returned as is.
                    if(items != null && items.length>0){
                        Map<String, Object> map2 = new HashMap<>();
                        for(Map.Entry<String, Object> entry : map.entrySet()){
                            map2.put(entry.getKey(),entry.getValue());
                        }
                        for (String item : items) {
                            map2.remove(item);
                        }
                        return map2;
                    }
                }
                return map;
            }
        }
        return null;
    }

    /**
     * 将分页实体中的rowCount数量改小，从而改变页数
     */
    public static Page getLimitPage(Page page, int limitPage) {
        if (page.getRowCount() > limitPage * page.getPageSize()) {
            page.setRowCount(limitPage * page.getPageSize());
        }
        return page;
    }

    public static void printProgress(int current,int max) {
        // One of three prints 33.33%. A max of 0 gives NaN or Infinity, which new BigDecimal
        // rejects with NumberFormatException.
        BigDecimal b = new BigDecimal(current * 100.0/max).setScale(2,BigDecimal.ROUND_HALF_UP);
        System.out.println("当前进度：" + b + "%");
    }

    /**
     * 打印set方法
     * @param clazz
     */
    public static void pringClassSetMethods(Class<?> clazz)  {
        StringBuilder sb = new StringBuilder();
        String className = clazz.getSimpleName();
        String propertyName = clazz.getSimpleName().substring(0, 1).toLowerCase() + clazz.getSimpleName().substring(1);
        sb.append(className).append(" ").append(propertyName).append(" = new ").append(className).append("();");
        List<Field> fields = ReflectUtil.getClassAllField(clazz);
        if (isCollectionNotEmpty(fields)) {
            for (Field field : fields) {
                String setMethod = field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
                sb.append(System.getProperty("line.separator"));
                sb.append(propertyName).append(".set").append(setMethod).append("("+field.getName()+");");
            }
        }
        System.out.println(sb.toString());
    }

    public static Response cmd(String cmd) {
        // Runs in the current process's working directory.
        return cmd(cmd, null);
    }

    /**
     * Runtime.exec splits the command on whitespace with no shell parsing. Stdout and stderr are
     * drained on separate threads so that neither pipe fills and stalls the child.
     */
    public static Response cmd(String cmd, File workFile) {
        InputStream isInfo = null, isError = null;
        try {
            BasicWrap<String> infoMsg = new BasicWrap<>();
            BasicWrap<String> errorMsg = new BasicWrap<>();
            Process child;
            if (workFile != null) {
                child = Runtime.getRuntime().exec(cmd, null, workFile);
            } else {
                child = Runtime.getRuntime().exec(cmd);
            }
            isInfo = child.getInputStream();
            isError = child.getErrorStream();
            // The callback's ing echoes each piece of text passed to it, and end stores the text
            // passed to it in the holder. The holders are written on the reader threads.
            Thread threadInfo = new Thread(new ConsoleSimulator(isInfo, new ConsoleSimulator.ConsoleSimulatorEndCallBack() {
                @Override
                public void ing(String str) {
                    System.out.println(str);
                }

                @Override
                public void end(String str) {
                    infoMsg.set(str);
                }
            }));
            Thread threadError = new Thread(new ConsoleSimulator(isError, new ConsoleSimulator.ConsoleSimulatorEndCallBack() {
                @Override
                public void ing(String str) {
                    System.err.println(str);
                }

                @Override
                public void end(String str) {
                    errorMsg.set(str);
                }
            }));
            threadInfo.start();
            threadError.start();
            // Joining both readers before reading the holders makes their values visible here. The
            // process itself is never waited on, and its exit code is never checked.
            threadInfo.join();
            threadError.join();
            // Any stderr text, even a warning from a run that succeeded, turns the result into a
            // failure that carries that text.
            if(StringUtils.isBlank(errorMsg.get())){
                return Response.createSuccess(infoMsg.get());
            }else{
                return Response.createFail(errorMsg.get());
            }
        } catch (Exception e) {
            // Exceptions from exec or join are printed and end in a failure Response with no
            // message.
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(isError);
            IOUtils.closeQuietly(isInfo);
        }
        return Response.createFail();
    }

    /**
     * 判断操作系统是否为windows
     * @return
     */
    public static boolean isWindows() {
        String osName = System.getProperty("os.name");
        // Any OS name that contains "win" once lowercased counts as Windows; every other system,
        // macOS included, makes isLinux true.
        if (osName.toLowerCase().contains("win")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断操作系统是否为linux或unix
     * @return
     */
    public static boolean isLinux() {
        return !isWindows();
    }


}
