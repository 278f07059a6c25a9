package com.norletra.generator.ftl;

import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.TableView;

import java.util.List;

/**
 * FTL模板工具.
 */
public class FtlTemplateUtil {

    /**
     * 获取模板.
     *
     * @param name          类名。
     * @param projectName   项目名。
     * @param basePackage   基础包名。
     * @param mouduleName   层模块名。
     * @param reserveSchema 生成的代码是否保留数据库名("`数据库名`.")。
     * @param tableView     表结构数据。
     * @param columns       表字段结构。
     * @return 模板对象。
     */
    public static FtlTemplate getFtlTemplate(String name, String projectName, String basePackage, String mouduleName, boolean reserveSchema, TableView tableView, List<Column> columns) {
        try {
            // Only the first letter is uppercased: "serviceImpl" resolves to ServiceImpl and
            // "service2" to Service2. The class must live in this package, and an empty name
            // throws.
            Class<?> clazz = Class.forName("com.norletra.generator.ftl." + name.substring(0, 1).toUpperCase() + name.substring(1));
            // Every subclass needs a public constructor with exactly the parameter types of
            // FtlTemplate's single public constructor.
            return (FtlTemplate) clazz.getConstructor(FtlTemplate.class.getConstructors()[0].getParameterTypes()).newInstance(projectName, basePackage, mouduleName, reserveSchema, tableView, columns);
        } catch (Exception e) {
            // Any failure, such as an unknown name, a wrong signature or a constructor exception,
            // surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
