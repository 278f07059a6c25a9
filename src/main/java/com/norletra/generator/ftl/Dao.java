/*
 * Pairs dao.ftl with a Java file in the mapper package of the module, named after the table's
 * class name plus "Mapper".
 */
package com.norletra.generator.ftl;

import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.TableView;

import java.util.List;

/**
 * dao.java代码模板
 */
public class Dao extends FtlTemplate {

    public Dao(String projectName, String basePackage, String mouduleName, boolean reserveSchema, TableView tableView, List<Column> columns) {
        super(projectName, basePackage, mouduleName, reserveSchema, tableView, columns);
    }

    @Override
    public String getTemplateName() {
        return "dao.ftl";
    }

    @Override
    public String getOutPutPath() {
        // Example: table t_user_role, package com.example, module sys gives
        // demo/src/main/java/com/example/mapper/sys/UserRoleMapper.java.
        return getProjectName() + "/src/main/java/" + getBasePackage().replace(".", "/") + "/mapper/" + getMouduleName() + "/" + getClassName(getTableView().getTable_name()) + "Mapper.java";
    }

}
